/*
 * Estimates round-trip time by timing TCP connection setup to one port of a host. ping resolves
 * the host, creates one PingTarget per attempt and starts all connects at once through
 * ConnectThread, whose selector records each completion time. After a fixed 2-second window it
 * stops the thread and computes loss, min, average and max from the targets. Lines shaped like
 * ping's output, and lifecycle events, go to the LifecycleListener through a main-looper Handler.
 * setPort has to be called before ping, since each PingTarget reads port when it is built.
 */
package cnc.cad.netmaster.job;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.UrlUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

public class TcpPinger{

    private static final String TAG = "Ping";
    private static final int MSG_START = 1;
    private static final int MSG_ERROR  = 2;
    private static final int MSG_DONE = 3;
    private static final int MSG_RESULT = 4;
    private static final int MSG_OUTPUT = 5;

    /**
     * Read when each PingTarget is constructed; PingTestJob.runTest sets 53 or 80.
     */
    private int port = 80;

    private int packetLoss = 0;
    private int avgDelay = 0;

    private LifecycleListener listener;
    private String output;
    /**
     * Set only at the end of a full run. An early return on error leaves it false, which
     * PingTestJob.pingServer uses to detect failure.
     */
    private boolean finished = false;
    public TcpPinger(){ }

    Looper mainLooper = Looper.getMainLooper();
    /**
     * Here output is built on the main thread from MSG_OUTPUT messages, so it holds exactly the
     * lines already handled.
     */
    Handler handler = new Handler(mainLooper){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (null == listener){
                return;
            }
            switch (msg.what){
                case MSG_START: listener.onStart();break;
                case MSG_ERROR: listener.onError(output);break;
                case MSG_DONE:listener.onFinish(); break;
                // The lines went out one by one.
                case MSG_RESULT:break;
                case MSG_OUTPUT:
                    output += msg.obj.toString();
                    listener.onWarning(msg.obj.toString());
                    break;
                default: break;
            }
        }
    };

    /**
     * Blocks the caller for at least 2 seconds. A resolution or socket failure, or an interrupt,
     * sends MSG_ERROR and returns with loss and delay unchanged from the previous run.
     */
    public void ping(String host, int count){
        long startTime = System.currentTimeMillis();
        output = "";
        finished = false;
        handler.sendEmptyMessage(MSG_START);
        String ip = null;
        String domain = null;
        LinkedList<PingTarget> targets = null;
        try{
            if (CommonUtils.isIpAddress(host)){
                domain = host;
                ip = host;
            }else{
                host = UrlUtils.normalizeUrl(host);
                URL url = new URL(host);
                domain = url.getHost();
                // The name is resolved once here, so every attempt goes to the same address.
                ip = InetAddress.getByName(domain).getHostAddress();
            }

            // A header shaped like the shell ping's first line; no data is sent, only a connect.
            String title = String.format("PING  %s <%s> 56<84> bytes of data.",
                    domain, ip);
            handler.sendMessage(handler.obtainMessage(MSG_OUTPUT, title));
            ConnectThread connector = new ConnectThread();
            targets = new LinkedList<PingTarget>();
            // All connects start back to back before the selector thread runs, and each records
            // its own start time.
            for (int i = 0; i < count; i++){
                PingTarget target = new PingTarget(ip);
                targets.add(target);
                connector.connect(target);
            }
            // Connects still pending when the 2-second window ends are closed at shutdown and
            // counted as lost.
            connector.start();
            Thread.sleep(2000);
            connector.shutdown();
            connector.join();
        }catch(IOException e){
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_ERROR);
            return;
        }catch(InterruptedException e){
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_ERROR);
            return;
        }

        // getRtt is -1 for a target that never connected.
        int rtt = targets.get(0).getRtt();
        int min = rtt;
        int rttSum = 0;
        int max = rtt;
        long rttSquared = 0;
        int received = 0;
        double mdev = 0.0;

        for (PingTarget target : targets){
            rtt = target.getRtt();
            rttSquared += rtt * rtt;
            if (rtt != -1){
                received++;
                rttSum += rtt;
                max = (rtt > max)?rtt:max;
                // min starts from the first target, which may be -1, so the first received value
                // replaces -1.
                min = (rtt < min || min == -1)?rtt:min;
            }
        }

        if (received == 0){
            packetLoss = 100;
            avgDelay = 0;
            mdev = 0;
        }else{
            // Integer percent, truncated: count 4 and received 3 gives 25, count 3 and received 2
            // gives 33.
            packetLoss = (count - received) * 100 / count;
            // Integer division: round-trip times of 10, 12 and 15 ms give 37 / 3 = 12 ms.
            avgDelay = rttSum / received;
            double avgSquared = avgDelay * avgDelay;
            mdev = Math.sqrt(rttSquared / received - avgSquared);
        }
        // The reported time covers resolution and the connect window, so it is at least 2000 ms.
        long now = System.currentTimeMillis();

        String result = String.format(
                "%d packets transmitted, %d received, %s packet loss, time %d ms\n" +
                        "rtt min/avg/max/mdev = %d/%d/%d/%.3f ms",
                count, received, packetLoss + "%", now - startTime, min, avgDelay, max, mdev
        );
        handler.sendMessage(handler.obtainMessage(MSG_OUTPUT, result));
        LogUtil.logInfo(TAG, "ping test finished! PacketLost:" + packetLoss + "%" + " delay:" + avgDelay + "ms");

        // finished is set only here, after the statistics are stored, so isFinished() returning
        // true means getPacketLoss and getAvgDelay hold this run's values.
        handler.sendEmptyMessage(MSG_RESULT);
        finished = true;
        handler.sendEmptyMessage(MSG_DONE);
    }

    /**
     * Owns one selector. connect() is called from ping's thread before start(), while run() is the
     * only place channels are registered, because registering from another thread can block while
     * the selector is inside select().
     */
    private class ConnectThread extends Thread{

        final LinkedList<PingTarget> pendingTargets = new LinkedList<PingTarget>();
        Selector selector;
        volatile boolean stopped = false;

        ConnectThread() throws IOException{
            selector = Selector.open();
            setName("Connector");
        }

        void connect(PingTarget target){
            SocketChannel channel = null;
            try{
                target.startTime = System.currentTimeMillis();
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                // A non-blocking connect returns true only if it completes at once; otherwise
                // completion is reported later through OP_CONNECT.
                boolean connected = channel.connect(target.address);

                target.channel = channel;
                if (connected){
                    target.endTime = System.currentTimeMillis();
                    handler.sendMessage(handler.obtainMessage(MSG_OUTPUT, target.formatReply()));
                    channel.close();
                } else{
                    synchronized (pendingTargets){
                        pendingTargets.add(target);
                    }
                    // A wakeup before the thread starts makes its first select() return at once,
                    // so the pending targets get registered instead of waiting on an empty
                    // selector.
                    selector.wakeup();
                }
            }catch (IOException e){
                // On failure the target keeps endTime 0 and counts as lost.
                if (channel != null){
                    try{
                        channel.close();
                    }catch (IOException ex){

                    }
                }
            }
        }

        void registerPending() throws IOException{
            synchronized (pendingTargets){
                while(pendingTargets.size() > 0){
                    PingTarget target = pendingTargets.removeFirst();
                    try{
                        target.channel.register(selector, SelectionKey.OP_CONNECT, target);
                    }catch (IOException e){
                        target.channel.close();
                    }
                }
            }
        }

        void handleSelected() throws IOException {
            Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
            while (iterator.hasNext()){
                SelectionKey key = iterator.next();
                // Selected keys stay in the set until removed, so each one is removed here to
                // avoid handling it again.
                iterator.remove();

                PingTarget target = (PingTarget)key.attachment();
                SocketChannel channel = (SocketChannel)key.channel();
                try{
                    boolean connected = channel.finishConnect();
                    if (connected){
                        key.cancel();
                        target.endTime = System.currentTimeMillis();
                        handler.sendMessage(handler.obtainMessage(MSG_OUTPUT, target.formatReply()));
                        channel.close();
                    }
                }catch(IOException e){
                    // A refused or failed connect closes the channel, which also cancels its key,
                    // and the target stays lost.
                    channel.close();
                }
            }
        }

        /**
         * Called from ping's thread. The wakeup makes a blocked select() return so run() sees
         * stopped.
         */
        void shutdown(){
            stopped = true;
            selector.wakeup();
        }

        @Override
        public void run() {
            // Each pass handles completed connects, then registers newly queued targets, then
            // checks stopped.
            while(true){
                try{
                    int count = selector.select();
                    if (count > 0){
                        handleSelected();
                    }

                    registerPending();

                    if (stopped){
                        // Closing the selector leaves its channels open: close those still connecting.
                        for (SelectionKey key : selector.keys()){
                            key.channel().close();
                        }
                        selector.close();
                        break;
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }

    }

    private class PingTarget{

        long startTime;
        long endTime = 0;
        String host;
        InetSocketAddress address;
        SocketChannel channel;

        /**
         * A port outside 0 to 65535 makes InetSocketAddress throw; that is caught here and
         * reported with MSG_ERROR.
         */
        PingTarget(String host){
            try{
                this.host = host;
                address = new InetSocketAddress(host, port);
            }catch (Exception e){
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_ERROR);
            }
        }

        /**
         * Milliseconds from connect() to completion, or -1 when no completion was recorded.
         */
        int getRtt(){
            return (endTime != 0)?(int)(endTime - startTime):-1;
        }

        String formatReply() {
            return String.format("64 bytes from %s:  time=%d ms",
                    host, endTime - startTime);
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPacketLoss() {
        return packetLoss;
    }

    public int getAvgDelay() {
        return avgDelay;
    }

    public void setListener(LifecycleListener listener){
        this.listener = listener;
    }

    public boolean isFinished() {
        return finished;
    }
}
