// Stand-in for the device's media parser, with the microphone stand-in: a file that the microphone
// recorded opens in MediaExtractor as one audio track holding the file's bytes.
package microphone

import android.media.MediaExtractor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@Implements(MediaExtractor::class)
class PieceExtractorShadow : ShadowMediaExtractor() {
  @Implementation
  override fun setDataSource(path: String) {
    val file = File(path)
    MicrophoneShadow.recorded[MicrophoneShadow.inode(file)]?.let {
      addTrack(DataSource.toDataSource(path), it, file.readBytes())
    }
    super.setDataSource(path)
  }
}
