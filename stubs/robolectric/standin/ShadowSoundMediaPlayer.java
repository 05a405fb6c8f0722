/*
 * Stand-in for the device's media decoder behind android.media.MediaPlayer, which Robolectric leaves out
 * (MediaPlayer.create gives null there for a resource it has not been told about): a player made from one of
 * the app's sound resources takes it, with its length read from the file by javax.sound.sampled, and plays
 * nothing. SpeedPKActivity plays res/raw/shake_sound.wav with it when the phone is shaken. Named in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.content.Context;
import android.media.MediaPlayer;
import java.io.BufferedInputStream;
import java.io.InputStream;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowSoundMediaPlayer extends ShadowMediaPlayer {

  @Implementation
  protected static MediaPlayer create(Context context, int resid) {
    // the source that Robolectric's create sets for a resource
    DataSource source = DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resid);
    try (InputStream raw = context.getResources().openRawResource(resid);
        AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(raw))) {
      int millis = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
      addMediaInfo(source, new MediaInfo(millis, 0));
    } catch (Exception e) {
      return null;
    }
    return ShadowMediaPlayer.create(context, resid);
  }
}
