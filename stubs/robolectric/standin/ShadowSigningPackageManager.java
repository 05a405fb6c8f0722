/*
 * Stand-in for the device's package manager part that Robolectric leaves out: the signatures of
 * packages. An installed package reports the certificate that the device recorded when it
 * installed it (tools/prepare writes it beside the APK as stubs/installed.cer, from the key that
 * signed the APK); an APK file reports the certificates that sign it, read with java.util.jar
 * verification. Named in src/test/resources/robolectric.properties.
 */
package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Parcel;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {

  @Implementation
  @Override
  protected PackageInfo getPackageInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    PackageInfo info = super.getPackageInfo(packageName, flags);
    if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null
        && info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
      File record = new File(new File(info.applicationInfo.sourceDir).getParentFile(), "stubs/installed.cer");
      if (record.isFile()) {
        try (InputStream in = new FileInputStream(record)) {
          Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
          info.signatures = new Signature[] {new Signature(cert.getEncoded())};
        } catch (Exception e) {
          info.signatures = null;
        }
      }
    }
    return info;
  }

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
    // Robolectric reads no signatures (with GET_SIGNATURES it answers null for any file but the installed APK)
    PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
    if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
      // a copy: for the installed APK's path Robolectric hands back the installed package's own record
      Parcel parcel = Parcel.obtain();
      info.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      info = PackageInfo.CREATOR.createFromParcel(parcel);
      parcel.recycle();
      try (JarFile apk = new JarFile(archiveFilePath, true)) {
        JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
        try (InputStream in = apk.getInputStream(manifest)) {
          in.readAllBytes();
        }
        // Only the manifest entry's v1 (JAR) certificates are read, so an APK signed by the v2 or
        // v3 scheme alone reports no signatures here; Android checks every entry and the newer
        // schemes too.
        Certificate[] certs = manifest.getCertificates();
        if (certs != null) {
          info.signatures = new Signature[certs.length];
          for (int i = 0; i < certs.length; i++) {
            info.signatures[i] = new Signature(certs[i].getEncoded());
          }
        }
      } catch (Exception e) {
        info.signatures = null;
      }
    }
    return info;
  }
}
