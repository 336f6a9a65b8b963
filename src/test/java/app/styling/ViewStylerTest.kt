/*
 * Robolectric tests of ViewStyler against UI settings passed as JSON through
 * GarteDorSdkHelper.configure, which sets what the apply methods read. One test styles a title,
 * configures invalid values and styles again to show the earlier values stay. Another checks a
 * disabled plain button and a MaterialButton, and the last checks the font fallback.
 */
package app.styling

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import gartedor.flutter.GarteDorSdkHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewStylerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Only the UI JSON matters here; every other argument is null.
     */
    private fun configure(uiConfig: String) = GarteDorSdkHelper().configure(context, null, null, null, null, null, null, uiConfig)

    private fun style(view: TextView) {
        ViewStyler.applyTitleTextColor(view)
        ViewStyler.applyTitleTextSize(view)
        ViewStyler.applyTitleTextAlignment(view)
    }

    @Test
    fun textTakesColourSizeAndAlignmentAndKeepsThemWhenInvalid() {
        // #80FF0000 is alpha-first, so the title takes red at half alpha, 0x80FF0000.
        configure("""{"colors":{"titleTextColor":"#80FF0000"},"fontSize":{"titleTextSize":18},"alignment":{"titleTextAlignment":"RIGHT"}}""")
        val title = TextView(context)
        style(title)
        // The assertions show each of these is rejected: the three-digit colour, the size 41 and
        // the alignment middle, so the title keeps the first pass's values.
        configure("""{"colors":{"titleTextColor":"#F00"},"fontSize":{"titleTextSize":41},"alignment":{"titleTextAlignment":"middle"}}""")
        style(title)
        assertEquals(0x80FF0000.toInt(), title.currentTextColor)
        // Robolectric's default density is 1, so 18 comes back as 18 pixels.
        assertEquals(18f, title.textSize)
        // The mask drops the vertical bits, such as a default TOP, so only the horizontal part is
        // compared.
        assertEquals(Gravity.RIGHT, title.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
    }

    @Test
    fun primaryButtonFollowsItsStateAndKind() {
        configure("""{"colors":{"primaryButtonBackgroundColor":"#00FF00","primaryButtonDisabledBackgroundColor":"#888888",
            "primaryButtonBorderColor":"#0000FF"},"borderRadius":{"primaryButtonRadius":4.7}}""")
        // A disabled button with a GradientDrawable background, so the disabled colour lands on
        // that drawable.
        val disabled = Button(context).apply { background = GradientDrawable(); isEnabled = false }
        ViewStyler.applyPrimaryButtonBackground(disabled)
        // #888888 has no alpha digits, so it reads as opaque 0xFF888888.
        assertEquals(0xFF888888.toInt(), (disabled.background as GradientDrawable).color!!.defaultColor)

        val material = MaterialButton(context)
        ViewStyler.applyPrimaryButtonBackground(material)
        ViewStyler.applyPrimaryButtonBorder(material)
        ViewStyler.applyPrimaryButtonRadius(material)
        // A MaterialButton is coloured through its background tint, not its drawable.
        assertEquals(0xFF00FF00.toInt(), material.backgroundTintList!!.defaultColor)
        assertEquals(0xFF0000FF.toInt(), material.strokeColor!!.defaultColor)
        // The configuration gives no width, yet the border is 1 dp.
        assertEquals(DimensionUtils.dpToPx(context, 1f), material.strokeWidth)
        // 4.7 ends as 4 at density 1: cut down, not rounded.
        assertEquals(4, material.cornerRadius)
    }

    @Test
    fun unknownFontFallsBackToTheBundledOne() {
        // An unknown family still yields a Typeface.
        assertNotNull(ViewStyler.loadFont(context, "Nope", "Regular"))
    }
}
