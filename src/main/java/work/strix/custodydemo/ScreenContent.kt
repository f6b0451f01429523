/*
 * Holds reusable Compose content lambdas for the app's screens. Each one reads its label from
 * string resources when it is composed, so the text follows the current locale. Lambdas with a
 * RowScope receiver fit row-shaped slots such as Material 3 button content. ColumnScope ones go
 * into column slots, and plain ones into unscoped slots. Because each is a val on an object, every
 * screen that passes one gets the same lambda instance.
 */
package work.strix.custodydemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ScreenContent {
/**
 * Only the label text; the caller's button supplies shape, colors and click handling.
 */
internal val retry: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.retry))
}
internal val back: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.back))
}
internal val demoBadgeRow: @Composable () -> Unit = @Composable {
  // Full-width strip with the badge, a short description and a trailing chevron icon.
  Row(
    Modifier.fillMaxWidth().padding(horizontal =12.dp, vertical =10.dp),
    horizontalArrangement =Arrangement.spacedBy(10.dp),
    verticalAlignment =Alignment.CenterVertically
  
  ) {
    // A literal color rather than a theme color, so the badge keeps this tint whatever theme is
    // active.
    Text(stringResource(R.string.demo_badge), color =Color(0xFF763454L), fontSize =10.sp, fontWeight =FontWeight.ExtraBold)
    // weight(1f) gives the description all the width left after the badge and the icon. Long text
    // wraps here, and the icon stays at the end.
    Text(stringResource(R.string.demo_short), Modifier.weight(1f), color =Muted, fontSize =12.sp, lineHeight =17.sp)
    // The chevron's content description reuses the demo_details string as its accessible name.
    Icon(
        painterResource(R.drawable.ic_chevron), 
        stringResource(R.string.demo_details), 
        Modifier.size(18.dp), 
        tint =Muted
    
    )
  }
}
internal val gotIt: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.got_it))
}
internal val demoDetails: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.demo_details))
}
internal val notice: @Composable () -> Unit = @Composable {
  // Start alignment keeps both paragraphs left-aligned even if the parent centers its children;
  // 12.dp separates them.
  Column(verticalArrangement =Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
    Text(stringResource(R.string.demo_notice))
    Text(stringResource(R.string.demo_detail))
  }
}
internal val password: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.password))
}
internal val receive: @Composable RowScope.() -> Unit = @Composable {
  // Null content description because the Text beside it already names the action, so screen
  // readers do not announce it twice.
  Icon(painterResource(R.drawable.ic_receive), null, Modifier.size(20.dp))
  // The 8.dp spacer sets the gap between icon and label. withdraw uses the same sizes, so the two
  // buttons match.
  Spacer(Modifier.width(8.dp))
  Text(stringResource(R.string.receive))
}
internal val withdraw: @Composable RowScope.() -> Unit = @Composable {
  Icon(painterResource(R.drawable.ic_withdraw), null, Modifier.size(20.dp))
  Spacer(Modifier.width(8.dp))
  Text(stringResource(R.string.withdraw))
}
internal val dismissRejected: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.dismiss_rejected))
}
internal val choosePhoto: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.choose_photo))
}
internal val takePhoto: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.take_photo))
}
internal val demoImages: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.demo_images))
}
internal val openKyc: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.open_kyc))
}
internal val signOut: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.sign_out))
}
/**
 * The ColumnScope receiver means this can only be invoked inside a column scope; Muted tones the
 * message down.
 */
internal val paymentClosed: @Composable ColumnScope.() -> Unit = @Composable {
  Text(stringResource(R.string.payment_closed), color =Muted)
}
internal val noHistory: @Composable ColumnScope.() -> Unit = @Composable {
  Text(stringResource(R.string.no_history), color =Muted)
}
internal val destination: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.destination))
}
internal val addressHint: @Composable () -> Unit = @Composable {
  // At 13.sp, the hint renders smaller than the default text size.
  Text(stringResource(R.string.address_hint), fontSize =13.sp)
}
internal val scanQr: @Composable RowScope.() -> Unit = @Composable {
  // Icon and gap are slightly smaller than in receive and withdraw: 19.dp and 6.dp versus 20.dp
  // and 8.dp.
  Icon(painterResource(R.drawable.ic_scan), null, Modifier.size(19.dp))
  Spacer(Modifier.width(6.dp))
  Text(stringResource(R.string.scan_qr))
}
internal val pasteAddress: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.paste_address))
}
internal val explorer: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.explorer))
}
internal val confirmCancel: @Composable () -> Unit = @Composable {
  Text(stringResource(R.string.confirm_cancel))
}
internal val yesCancel: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.yes_cancel))
}
internal val no: @Composable RowScope.() -> Unit = @Composable {
  Text(stringResource(R.string.no))
}
}
