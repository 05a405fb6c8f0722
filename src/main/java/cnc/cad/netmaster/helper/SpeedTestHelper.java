/*
 * Keeps the speed-test server list, picks the servers a test uses, and persists and summarises
 * results. One lazily created instance holds serverList. ServerListUpdateTask loads it from the
 * DAO and replaces it from the network when the reported version differs. The list is then sorted
 * with AreaComparator, grouped by ISP with the current carrier's group first, and pickServers
 * fills selectedServers. Selection lives both in selectedServers and in each ServerInfo's enabled
 * flag, and randomServers relies on that flag to avoid duplicates. One preferences file holds the
 * list version, the last speed, and per-key results with their timestamps.
 */
package cnc.cad.netmaster.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.request.SpeedTestRequest;
import cnc.cad.netmaster.service.SpeedTestDao;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeedTestHelper {
    private static final String TAG = SpeedTestResult.class.getSimpleName();
    /**
     * Limit enforced by selectServer. pickServers aims for DEFAULT_COUNT instead.
     */
    public static final int MAX_SELECTED = 4;
    public static final int DEFAULT_COUNT = 2;
    private static final String PREFS_NAME = "SP_SpeedTest";

    private List<ServerInfo> serverList;
    /**
     * Holds the same ServerInfo objects as serverList, so an enabled flag set through either list
     * shows in both.
     */
    private List<ServerInfo> selectedServers;
    private SpeedTestDao serverDao;
    /**
     * Set while an update task runs and cleared at the end of fetchServerList, so updateServerList
     * can start the next one.
     */
    private ServerListUpdateTask updateTask;

    /**
     * Carrier name from the last change check in refreshLater. Starting empty makes the first
     * check differ unless ispCn is also empty.
     */
    public String lastIspName = "";
    public int baseLimit;


    /**
     * This order sets the group order in groupByIsp. Hosts are matched against these exact
     * strings.
     */
    public static final String[] ISP_NAMES = new String[] { "电信", "联通",
			"网通", "移动", "铁通", "教育网", "广电" };
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Two decimals with at least one integer digit, e.g. 3.14159 gives 3.14 and 0.5 gives 0.50.
     */
    private DecimalFormat speedFormat = new DecimalFormat("##0.00");

    private Context context;
    private static SpeedTestHelper instance;

    public String formatSpeed(double val) {
    	return speedFormat.format(val);
    }

    public static synchronized SpeedTestHelper getInstance() {
        if (null == instance) {
            instance = new SpeedTestHelper();
        }
        return instance;
    }

    private SpeedTestHelper() {
        // Math.random() * 10 floored is 0 to 9, so baseLimit is 50 to 59, fixed at construction.
        baseLimit = (int) Math.floor(Math.random() * 10) + 50;
        context = GlobalApp.getInstance();
        serverDao = new SpeedTestDao();
    }

    public void updateServerList() {
        if (null == updateTask) {
        	updateTask = new ServerListUpdateTask();
        	// The task runs on the thread-pool executor, so it does not queue behind other
        	// AsyncTasks.
        	updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else LogUtil.logInfo(TAG, "UpdateServerListTask is executing");
    }

    /**
     * Returns true if the server is already selected or has just been added. Returns false when no
     * server in serverList has that name, or when MAX_SELECTED is reached, because the break falls
     * through to the final return. selectedServers must be non-null, which requires a previous
     * pickServers.
     */
    public synchronized boolean selectServer(String serverId) {
    	//if server is already in selected list
    	for (ServerInfo server : selectedServers) {
    		if (server.getServerName().equals(serverId)) return true;
    	}

    	for (ServerInfo server : serverList) {
    		if (server.getServerName().equals(serverId)) {
    			//already selected MAX_SELECTED servers
    			if (selectedServers.size() >= MAX_SELECTED) {
    				break;
    			}
    			// A server that is already flagged but not in selectedServers returns true without
    			// being added.
    			if (!server.enabled) {
    				server.enabled = true;
    				selectedServers.add(server);
    			}
    			return true;
    		}
    	}

    	return false;
    }

    /**
     * Clears the flag of each server with a matching name, removes it, and returns the remaining
     * count.
     */
    public synchronized int deselectServer(String serverId) {
    	for (int i=0;i<selectedServers.size();i++) {
    		if (selectedServers.get(i).getServerName().equals(serverId)) {
    			selectedServers.get(i).enabled = false;
    			selectedServers.remove(i);
    		}
    	}
    	return selectedServers.size();
    }

    /**
     * Labels are compared with ServerInfo.getHost in getServersByIsp.
     */
    public enum ISPTYPE {
    	ALL("全部"),
    	CTCC("电信"),
    	CMCC("移动"),
    	CUCC("网通"),
    	OTHER("其他");

    	public String label;
    	private ISPTYPE(String val) {
    		this.label = val;
    	}

    	public static String[] getLabels() {
    		return new String[]{
    				ALL.label,
    				CTCC.label,
    				CMCC.label,
    				CUCC.label,
    				OTHER.label
    		};
    	}
    }

    //Locates all servers of same ISP
    public synchronized List<ServerInfo> getServersByIsp(ISPTYPE ispType) {
    	// With no list loaded, this starts a background update and returns an empty list.
    	// Otherwise each match is added through info.copy().
    	List<ServerInfo> ispServers;
    	if (serverList == null
    			|| serverList.size() <= 0) {
    		updateServerList();
    		ispServers = new ArrayList<ServerInfo>();
    		return ispServers;
    	}

    	ispServers = new ArrayList<ServerInfo>();
    	for (ServerInfo info : serverList) {
    		String host = info.getHost();
    		switch (ispType) {
    		case ALL:
    			ispServers.add(info.copy());
    			break;
    		// OTHER keeps every host that differs from the CMCC, CTCC and CUCC labels. ISP_NAMES
    		// entries without an ISPTYPE, such as 联通, therefore land here.
    		case OTHER:
    			if (!ISPTYPE.CMCC.label.equals(host)
    				&& !ISPTYPE.CTCC.label.equals(host)
    				&& !ISPTYPE.CUCC.label.equals(host)) {
    				ispServers.add(info.copy());
    			}
    			break;
        	// CTCC, CMCC and CUCC match when the label equals the host exactly.
        	default:
        		if (ispType.label.equals(host)) {
        			ispServers.add(info.copy());
        		}
    		}
    	}
    	return ispServers;
    }

    /*
     * 返回测试使用的服务器数量
     */
    public int getSelectedCount() {
		// -1 tells apart no selection yet from an empty selection.
		if (null == selectedServers)
			return -1;
    	return selectedServers.size();
	}

    /*
     * 延迟10秒后，若当前网络的运营商信息有变化，则重新排序并选择服务器
     */
    public void refreshLater() {
        // The thread sleeps 10 seconds, and an interrupt only ends the sleep early. It re-sorts
        // and re-picks only when ispCn differs from lastIspName.
        new Thread() {

            @Override
            public void run() {
                super.run();
                try {
                    sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GlobalApp app = GlobalApp.getInstance();
                String currentIspName = app.getIspInfo().ispCn;
                if (!currentIspName.equals(lastIspName)) {
                    lastIspName = currentIspName;
                    if (serverList != null) {
                    	// sortAndOrder returns a new list, which replaces serverList before
                    	// pickServers reads it.
                    	serverList = sortAndOrder(serverList);
                        pickServers();
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the largest downSpeed field among the details. Returns 0 for null or empty input.
     */
    public double maxDownloadSpeed(List<SpeedTestResult.Detail> last10Rec) {
        double maxResult = 0;
        if (last10Rec == null || last10Rec.size() == 0) {
            return maxResult;
        }
        for (SpeedTestResult.Detail detail : last10Rec) {
            if (detail.downSpeed > maxResult)
                maxResult = detail.downSpeed;
        }
        return maxResult;
    }

    /**
     * Returns the largest upSpeed field. Returns 0 for null or empty input.
     */
    public double maxUploadSpeed(List<SpeedTestResult.Detail> last10Rec) {
        double maxResult = 0;
        if (last10Rec == null || last10Rec.size() == 0) {
            return maxResult;
        }
        for (SpeedTestResult.Detail detail : last10Rec) {
            if (detail.upSpeed > maxResult)
                maxResult = detail.upSpeed;
        }
        return maxResult;
    }

    /**
     * Returns the mean of the rtt fields. Returns 0 for null or empty input, which avoids
     * division by zero.
     */
    public double averagePing(List<SpeedTestResult.Detail> last10Rec) {
        double averageResult = 0;
        if (last10Rec == null || last10Rec.size() == 0) {
            return averageResult;
        }
        for (SpeedTestResult.Detail detail : last10Rec) {
            averageResult += detail.rtt;
        }
        // e.g. rtt values 20, 30 and 40 give 90 / 3 = 30.
        averageResult /= last10Rec.size();
        return averageResult;
    }

     /*
      * 获取服务器列表版本号
      */
    public String getServerVersion() {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Returns "0" when no version was ever saved.
        return sp.getString("server_version", "0");
    }

    /*
     * 本地保存服务器列表版本号
     */
    public void saveServerVersion(String serverVersion) {
        // An empty version is stored as "0". A null one throws NullPointerException here.
        if (serverVersion.isEmpty())
            serverVersion = "0";
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("server_version", serverVersion);
        editor.apply();
    }

    /*
     * 获取上次的测速历史结果
     */
    public float getLastSpeedResult(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // -1 means no result has been stored.
        return sp.getFloat("lastSpeedResult", -1);
    }

    /*
     * 保存最新的测速历史结果
     */
    public void setLastSpeedResult(Context mContext, float speed) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("lastSpeedResult", speed);
        editor.apply();
    }
    
    /**
     * Returns the speed stored under whichever of the session key and the user id has the later
     * _datetime entry, preferring the user id on a tie. Returns -1 when both times are 0. e.g.
     * session time 100 and user time 200 return the user id's value. A missing value string falls
     * back to "-1".
     */
    public double getRecentSpeed(Context _context) {
        String sessionKey = GlobalApp.getInstance().getSessionKey();
        String userId = GlobalApp.getInstance().getCurrentUserId();
        SharedPreferences sp = _context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String recentSpeedResult = "";
        
        Long sessionKeyTime, userIdTime;
        sessionKeyTime = getLastTestTime(sessionKey, sp);
        userIdTime = getLastTestTime(userId, sp);
        if (sessionKeyTime == userIdTime && userIdTime == 0)
        	return -1;
        
        if (sessionKeyTime <= userIdTime) {
        	recentSpeedResult = sp.getString(userId, "-1");
        } else {
        	recentSpeedResult = sp.getString(sessionKey, "-1");
        }
        return Double.parseDouble(recentSpeedResult);


    }
    
    /**
     * A null or empty key counts as time 0, the same as a key that was never saved.
     */
    private long getLastTestTime(String userKey, SharedPreferences sp) {
        Long lastTestTime = 0L;
        if (userKey != null && !"".equals(userKey))
        lastTestTime = sp.getLong(userKey + "_datetime", 0);
        return lastTestTime;                     
    }

    /**
     * Writes the result text under key and the time under key + "_datetime", the pair that
     * getRecentSpeed reads.
     */
    public void saveSpeed(Context context, double result, String key, long millis) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, String.valueOf(result));
		editor.putLong(key + "_datetime", millis);
		editor.apply();
	}
    
    /*
     * 随机生成一个上传速度
     */
    public double generateDummyUpload(double downSpeed) {
        // Starts from a third of the download speed and shifts it by that third divided by delta,
        // where delta is 5 plus a random 0 to 9. Delta 10 to 14 raises it, and 5 to 9 lowers it.
        // e.g. download 30 gives a third of 10: delta 7 gives 10 - 10/7 ≈ 8.57, and delta 10 gives
        // 10 + 1 = 11.
        double actualSpeed = (1.0 * downSpeed) / 3.0;
        int baseRatio = (int) Math.floor(Math.random() * 10);

        double delta = 5 + baseRatio;
        double deltaVal = actualSpeed / (1.0 * delta);
        if (delta > 9) {
            actualSpeed = actualSpeed + deltaVal;
        } else {
            actualSpeed = actualSpeed - deltaVal;
        }
        LogUtil.logInfo(TAG, String.format("dummy upload speed=%.2f, delta=%.2f, downSpeed=%.2f", actualSpeed, deltaVal, downSpeed));
        return actualSpeed;
    }

    /**
     * The fallback order is ISP match, then province, then region, then the head of the
     * remaining ISP matches, then random servers. Each step fills only what is still missing from
     * DEFAULT_COUNT. Returns null when no list is loaded.
     */
    public synchronized List<ServerInfo> pickServers() {
    	if (null == serverList
    			|| serverList.size() <= 0)
    		return null;
    	
    	// Empties selectedServers and clears every enabled flag, so an earlier selection cannot
    	// block randomServers.
    	clearSelection();

        // Without ISP info, or with no server for that ISP, every selected server is random.
        IspInfo info = GlobalApp.getInstance().getIspInfo();
        if (info == null) {
        	selectedServers = randomServers(DEFAULT_COUNT);
            return selectedServers;
        }

        // filterByIsp builds a new list, so the extract steps below remove entries from it and
        // never from serverList.
        List<ServerInfo> sameIspServers = filterByIsp(info.ispCn);
        if (sameIspServers == null || sameIspServers.size() <= 0) {
        	selectedServers = randomServers(DEFAULT_COUNT);
            return selectedServers;
        }

        // Each extract step removes what it picks from sameIspServers, so later steps cannot pick
        // it again. e.g. province gives 1, region gives 0, and the head step adds 1 of the
        // remaining servers to reach 2.
        List<ServerInfo> selectedList = extractByProvince(sameIspServers, info.provinceCn, DEFAULT_COUNT);
        int selectedSize = selectedList.size();
        if (selectedList.size() < DEFAULT_COUNT) {
        	// The region is the port of the first server in serverList whose protocol equals the
        	// province.
        	String location = findLocation(info.provinceCn);
            List<ServerInfo> nearest = extractByRegion(sameIspServers, location, DEFAULT_COUNT - selectedSize);
            selectedList.addAll(selectedList.size(), nearest);
        	selectedSize = selectedList.size();
        }
        if (selectedList.size() < DEFAULT_COUNT) {
        	List<ServerInfo> servers;
        	// Takes only the missing count from the front, e.g. with 1 selected and 5 left,
        	// subList(0, 1) adds one.
        	if (sameIspServers.size() > DEFAULT_COUNT -selectedSize) {
        		servers = sameIspServers.subList(0, DEFAULT_COUNT - selectedSize);
        	} else {
        		servers = sameIspServers;
        	}
            selectedList.addAll(selectedList.size(), servers);
            selectedSize = selectedList.size();
        }
        // Flagged before the random step, which skips flagged servers.
        for (ServerInfo inf : selectedList)
        	inf.enabled = true;

        if (selectedList.size() < DEFAULT_COUNT) {
        	List<ServerInfo> randomList = randomServers(DEFAULT_COUNT - selectedSize);
            selectedList.addAll(selectedList.size(), randomList);
            selectedSize = selectedList.size();
        }

        selectedServers = selectedList;
        return selectedServers;
    }

    /**
     * Picks among the servers not flagged enabled. When count is at least their number, all of
     * them are picked, in random order, into a new list.
     */
    private List<ServerInfo> randomServers(int count) {
    	List<ServerInfo> servers = new ArrayList<ServerInfo>();
    	if (null == serverList || serverList.size() <= 0)
    		return servers;
    	
    	int free = 0;
    	for (ServerInfo server : serverList)
    		if (!server.enabled)
    			free++;
    	// e.g. with 3 free servers and count 2, two are picked. With 1 free, one is picked. With 0
    	// free, the list stays empty.
    	if (free <= count) {
    		count = free;
    	}

    	// Ends because count is at most the number of free servers. Picked ones are skipped by
    	// their flag.
    	while(servers.size() < count) {
    		int index  = (int) Math.floor(Math.random() * serverList.size());
    		ServerInfo server = serverList.get(index);
        	if (!server.enabled) {
        		server.enabled = true;
        		servers.add(server);
        	}
    	}
    	return servers;
    }

    /**
     * Keeps the first count servers, in list order, whose getPort equals region. It removes them
     * from the passed list, with List.remove matching by equals.
     */
    private List<ServerInfo> extractByRegion(List<ServerInfo> servers,
    		String region, int count) {
    	List<ServerInfo> selections = new ArrayList<ServerInfo>();
    	if (servers == null)
    		return selections;

    	for (ServerInfo server : servers) {
    		if (server.getPort().equals(region)) {
    			selections.add(server);
    		}
    	}

		if (selections.size() > count) {
			selections = selections.subList(0, count);
		}

		//remove from source list
		for (int i=0;i<selections.size();i++) {
			servers.remove(selections.get(i));
		}
		return selections;
	}

	/**
	 * Returns the port of the first server whose protocol equals the province, or "" when none
	 * matches or no list is loaded.
	 */
	private String findLocation(String province) {
		if (serverList != null) {
			for (ServerInfo selection : serverList) {
				if (selection.getProtocol().equals(province)) {
					return selection.getPort();
				}
			}
		}
	return "";
	}

	/**
	 * Works like extractByRegion but matches getProtocol against the province.
	 */
	private List<ServerInfo> extractByProvince(List<ServerInfo> servers,
    		String province, int count) {
    	List<ServerInfo> selections = new ArrayList<ServerInfo>();
    	if (servers == null)
    		return selections;
    	
    	for (ServerInfo server : servers) {
    		if (server.getProtocol().equals(province)) {
    			selections.add(server);
    		}
    	}
    	
		if (selections.size() > count) {
			selections = selections.subList(0, count);
		}
		
		//remove from source list
		for (int i=0;i<selections.size();i++) {
			servers.remove(selections.get(i));
		}
		return selections;
	}

	/**
	 * Matches the host exactly and returns a new list of the same objects, empty when no list is
	 * loaded.
	 */
	private List<ServerInfo> filterByIsp(String ispName) {
		List<ServerInfo> matches = new ArrayList<ServerInfo>();
		if (serverList != null) {
			for (ServerInfo server : serverList) {
				if (server.getHost().equals(ispName)) {
					matches.add(server);
				}
			}
		}
		return matches;
    }

    /**
     * Returns null and starts an update when no list is loaded. Otherwise it reuses a non-empty
     * selection or picks a new one.
     */
    public List<ServerInfo> getServersForTest() {
        List<ServerInfo> testServers = null;
        if (serverList == null || serverList.size() <= 0) {
            updateServerList();
            return testServers;
        }
        testServers = (null != selectedServers && selectedServers.size() > 0)
                ? selectedServers : pickServers();

        return testServers;
    }

	/**
	 * serverList must be non-null. pickServers checks this before calling.
	 */
	private void clearSelection() {
		if (null != selectedServers) {
			selectedServers.clear();
		}
		for (ServerInfo server : serverList) {
			server.enabled = false;
		}
	}

    /**
     * Runs the whole load, refresh, sort and pick sequence inside doInBackground, and returns true
     * on every path.
     */
    private class ServerListUpdateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
        	return fetchServerList(params);
        }

        protected Boolean fetchServerList(Void... params) {
        	// The database list is loaded first, so a failed request still leaves the stored
        	// servers in use.
        	serverList = serverDao.getServerInfoList();
            // "0" is sent when the database list is empty. Otherwise the saved version is sent.
            String curVersion = "0";
            if (serverList == null || serverList.size() <= 0) {
                LogUtil.logInfo(TAG, "Db serverlist is null, UpdateServerListTask execute..");
            } else {
                curVersion = getServerVersion();
                LogUtil.logInfo(TAG, "UpdateServerListTask execute, check version: " + curVersion);
            }

            SpeedTestRequest reqObj = new SpeedTestRequest();
            ArrayList<ServerInfo> lastServers = new ArrayList<ServerInfo>();
            ApiResult ret = reqObj.fetchServerList(curVersion, lastServers);
            // A code other than 1, or blank version text, counts as failure and keeps the database
            // list.
            if (ret.code != 1 || CommonUtils.isBlank((String) ret.data)) {
                LogUtil.logVerbose(TAG, "服务器列表更新失败:" + ret.message);
            } else {
            	String version = (String) ret.data;
                // The new list is adopted, and its version saved, only when the version differs
                // and the insert succeeds. After a failed insert, the old version is sent again on
                // the next request.
                if (!version.equals(curVersion) && serverDao.insertServerInfos(lastServers)) {
                    saveServerVersion(version);
                    LogUtil.logDebug(TAG, "Server list insert db Ok, update version OK: " + version);
                    serverList = lastServers;
                }
            }

            if (serverList != null) {
            	serverList = sortAndOrder(serverList);
                pickServers();
            }
            updateTask = null;
            return true;
        }
    }

	/**
	 * Compares the pinyin of getProtocol. If either conversion returns null, the two servers
	 * compare equal.
	 */
	private class AreaComparator implements Comparator<ServerInfo>{

		@Override
		public int compare(ServerInfo lhs, ServerInfo rhs) {
			String lhsPinyin = CommonUtils.toPinyinWithSeparator(lhs.getProtocol(), "");
			String rhsPinyin = CommonUtils.toPinyinWithSeparator(rhs.getProtocol(), "");
			if (lhsPinyin != null && rhsPinyin != null) {
				return lhsPinyin.compareTo(rhsPinyin);
			}
			return 0;
		}
	}

	/**
	 * Orders by the pinyin of the host, with the same null rule as AreaComparator.
	 */
	class IspComparator implements Comparator<ServerInfo> {
		@Override
		public int compare(ServerInfo lhs, ServerInfo rhs) {
			String lhsPinyin = CommonUtils.toPinyinWithSeparator(lhs.getHost(), "");
			String rhsPinyin = CommonUtils.toPinyinWithSeparator(rhs.getHost(), "");
			if (lhsPinyin != null && rhsPinyin != null) {
				return lhsPinyin.compareTo(rhsPinyin);
			}
			return 0;
		}
	}

    /**
     * Sorts the passed list in place, then returns a new grouped list. Collections.sort is stable
     * and groups are filled in list order, so each group keeps this order.
     */
    private synchronized List<ServerInfo> sortAndOrder(List<ServerInfo> servers) {
		Collections.sort(servers, new AreaComparator());
		return groupByIsp(servers);
	}

	/**
	 * Groups follow the order of ISP_NAMES. The group equal to the current ispCn field is moved to
	 * the front. Hosts not in ISP_NAMES are sorted by pinyin and added last.
	 */
	private List<ServerInfo> groupByIsp(List<ServerInfo> servers) {
		List<ServerInfo> result = new ArrayList<ServerInfo>();
    	IspInfo info = GlobalApp.getInstance().getIspInfo();

    	// Null info or a null ispCn gives "", which equals no ISP_NAMES entry, so no group is
    	// moved.
    	String isp = (info == null) ? "" : info.ispCn;
		if (null == isp) isp = "";

		Map<String, List<ServerInfo>> ispMap = new HashMap<String, List<ServerInfo>>();
		for (int i = 0; i < ISP_NAMES.length; i++) {
			ispMap.put(ISP_NAMES[i], new ArrayList<ServerInfo>());
		}
		List<ServerInfo> others = new ArrayList<ServerInfo>();
		for (ServerInfo server : servers) {
			String host = server.getHost();
			// A host that is not an exact ISP_NAMES entry, or is null, goes to others.
			if (ispMap.containsKey(host)) {
				ispMap.get(host).add(server);
			} else {
				others.add(server);
			}
		}
		// Others are re-sorted by host pinyin. The sort is stable, so servers with equal hosts
		// keep their AreaComparator order.
		Collections.sort(others, new IspComparator());

		for (int i = 0; i < ISP_NAMES.length; i++) {
			String curISP = ISP_NAMES[i];
			if (ISP_NAMES[i].equals(isp)) {
				// Inserting at 0 puts the current ISP's group before every group added so far.
				// e.g. if isp is the fourth name, the result is that group, then the first three
				// groups, then the remaining groups, then others.
				result.addAll(0, ispMap.get(curISP));
			} else {
				result.addAll(ispMap.get(curISP));
			}
		}
		result.addAll(others);
		return result;
	}

}
