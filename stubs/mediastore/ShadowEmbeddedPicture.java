// Stand-in for what Robolectric lacks: MediaMetadataRetriever.getEmbeddedPicture() answers with
// the picture of the file's ID3v2 APIC frame. Use with @Config(shadows = ShadowEmbeddedPicture.class).
package mediastore;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedPicture extends ShadowMediaMetadataRetriever {
    private String path;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    /** The APIC picture bytes of the file given to setDataSource(String), or null. */
    @Implementation
    protected byte[] getEmbeddedPicture() {
        if (path == null) return null;
        try {
            // Only ID3v2 APIC pictures here; Android also returns MP4 cover art.
            return Id3Tag.read(new File(path)).picture;
        } catch (IOException e) {
            return null;
        }
    }
}
