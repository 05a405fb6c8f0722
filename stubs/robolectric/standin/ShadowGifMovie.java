/*
 * Stand-in for the device's GIF decoder behind android.graphics.Movie, which Robolectric leaves out
 * (Movie.decodeStream gives null there): the JDK's ImageIO decodes the GIF's frames and delays, and the
 * movie draws the frame of the time it is set to. ui/GifView plays the welcome splash with it. Named in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class ShadowGifMovie {
  private final List<Bitmap> frames = new ArrayList<>();
  private final List<Integer> ends = new ArrayList<>();
  private int width;
  private int height;
  private int time;

  @Implementation
  protected static Movie decodeStream(InputStream is) {
    try (ImageInputStream in = ImageIO.createImageInputStream(is)) {
      ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
      reader.setInput(in);
      Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
      ShadowGifMovie shadow = Shadow.extract(movie);
      shadow.width = reader.getWidth(0);
      shadow.height = reader.getHeight(0);
      // each frame is drawn over the ones before it, at its offset
      BufferedImage screen = new BufferedImage(shadow.width, shadow.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = screen.createGraphics();
      int end = 0;
      for (int i = 0; i < reader.getNumImages(true); i++) {
        IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
        IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
        // Every frame stays on the screen image whatever its disposal method says, where the
        // device's decoder clears or restores areas as the GIF asks.
        g.drawImage(reader.read(i), Integer.parseInt(desc.getAttribute("imageLeftPosition")),
            Integer.parseInt(desc.getAttribute("imageTopPosition")), null);
        int[] argb = screen.getRGB(0, 0, shadow.width, shadow.height, null, 0, shadow.width);
        shadow.frames.add(Bitmap.createBitmap(argb, shadow.width, shadow.height, Bitmap.Config.ARGB_8888));
        end += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
        shadow.ends.add(end);
      }
      g.dispose();
      return shadow.frames.isEmpty() ? null : movie;
    } catch (Exception e) {
      return null;
    }
  }

  @Implementation
  protected int width() {
    return width;
  }

  @Implementation
  protected int height() {
    return height;
  }

  @Implementation
  protected int duration() {
    return ends.get(ends.size() - 1);
  }

  @Implementation
  protected boolean setTime(int relativeMilliseconds) {
    time = relativeMilliseconds;
    // Always true, where the device's Movie answers false when the time set is the one it already
    // had.
    return true;
  }

  @Implementation
  protected void draw(Canvas canvas, float x, float y) {
    int i = 0;
    while (i < ends.size() - 1 && time >= ends.get(i)) {
      i++;
    }
    canvas.drawBitmap(frames.get(i), x, y, null);
  }
}
