/*
 * Holds ready-made composable lambdas as fields of one object, so each lambda is created once and
 * handed to other composables' content slots rather than rebuilt at each call site. Most fields do
 * nothing but emit a single Text with a fixed literal. The loading screen stacks a logo, a spinner
 * and a message in one centred column. No field reads or changes state, so they can be used in any
 * order.
 */
package com.example.localdelivery

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Static composable content (labels, placeholders, loading screen) shared by the user role gate screens.
internal object ComposableSingletonsUserRoleGate {
  /**
   * The RowScope receiver matches content slots such as Material3 Button's content parameter, so
   * these lambdas go where button contents are expected.
   */
  internal val `lambda$-1867319839`: @Composable RowScope.() -> Unit = { Text("\ud83d\udc64 \u0645\u0633\u062a\u0641\u064a\u062f") }
  internal val `lambda$1657992472`: @Composable RowScope.() -> Unit = { Text("\ud83d\udef5 \u0645\u0646\u062f\u0648\u0628") }
  /**
   * These plain no-receiver lambdas match slots such as a Material3 text field's label or
   * placeholder, not RowScope button content.
   */
  internal val `lambda$-857704693`: @Composable () -> Unit = { Text("\u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641 \u0627\u0644\u0633\u0648\u0631\u064a") }
  /**
   * Shows the readable pattern 09 followed by eight X characters, ten characters in all, as
   * example text only; this lambda does not validate input.
   */
  internal val phoneHint: @Composable () -> Unit = { Text("09XXXXXXXX") }
  internal val `lambda$1297532761`: @Composable RowScope.() -> Unit = { Text("\u0623\u0648\u0627\u0641\u0642 \u0639\u0644\u0649 \u0627\u0644\u0634\u0631\u0648\u0637 \u0648\u0623\u0643\u0645\u0644 \u0625\u0646\u0634\u0627\u0621 \u0645\u0644\u0641 \u0627\u0644\u062d\u0633\u0627\u0628") }
  internal val `lambda$562304198`: @Composable RowScope.() -> Unit = { Text("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629") }
  internal val `lambda$157508376`: @Composable RowScope.() -> Unit = { Text("\ud83d\udcac \u0627\u0644\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629") }
  internal val `lambda$-57834019`: @Composable () -> Unit = { Text("\u0631\u0633\u0627\u0644\u062a\u0643 \u0625\u0644\u0649 \u0627\u0644\u0625\u062f\u0627\u0631\u0629") }
  /**
   * Holds the same escaped literal as lambda$562304198, but as a separate instance, so editing one
   * text leaves the other unchanged.
   */
  internal val `lambda$-2073108578`: @Composable RowScope.() -> Unit = { Text("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629") }
  internal val `lambda$617854845`: @Composable RowScope.() -> Unit = { Text("\u062a\u062d\u062f\u064a\u062b \u062d\u0627\u0644\u0629 \u0627\u0644\u0637\u0644\u0628") }
  internal val `lambda$-986149028`: @Composable RowScope.() -> Unit = { Text("\u0645\u062a\u0627\u0628\u0639\u0629") }
  internal val `lambda$231333992`: @Composable () -> Unit = { Text("\u0627\u0644\u0627\u0633\u0645 \u0627\u0644\u062b\u0644\u0627\u062b\u064a") }
  internal val `lambda$-1139422753`: @Composable () -> Unit = { Text("\u0627\u0644\u0639\u0645\u0631") }
  internal val `lambda$-2023079316`: @Composable () -> Unit = { Text("18 \u0633\u0646\u0629 \u0641\u0645\u0627 \u0641\u0648\u0642") }
  internal val `lambda$413664608`: @Composable () -> Unit = { Text("\u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0648\u0637\u0646\u064a") }
  internal val `lambda$-469991955`: @Composable () -> Unit = { Text("11 \u0631\u0642\u0645\u0627\u064b\u060c \u0645\u0639 \u0627\u0644\u0635\u0641\u0631 \u0641\u064a \u0627\u0644\u0628\u062f\u0627\u064a\u0629 \u0625\u0646 \u0648\u062c\u062f") }
  internal val `lambda$1966751969`: @Composable () -> Unit = { Text("\u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641") }
  internal val `lambda$-775127966`: @Composable () -> Unit = { Text("\u0627\u0644\u0645\u0646\u0637\u0642\u0629") }
  internal val `lambda$777959395`: @Composable () -> Unit = { Text("\u0648\u0633\u064a\u0644\u0629 \u0627\u0644\u062a\u0646\u0642\u0644") }

  // Loading screen shown while the account is being checked.
  internal val loadingScreen: @Composable () -> Unit = {
    Column(
      modifier = Modifier.fillMaxSize().padding(28.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // Fit scales the logo to fit inside the 220 by 220...
      Image(
        painter = painterResource(R.drawable.hgo_logo),
        contentDescription = "HGO",
        modifier = Modifier.width(220.dp).height(110.dp),
        contentScale = ContentScale.Fit
      )
      // The two spacers set fixed gaps of 22 dp above the spinner and 14 dp below it.
      // Arrangement.Center then centres the whole group vertically within the padded full-screen
      // column.
      Spacer(Modifier.height(22.dp))
      // No progress value is passed, so the indicator runs in its indeterminate, endlessly
      // spinning form.
      CircularProgressIndicator()
      Spacer(Modifier.height(14.dp))
      // The explicit Medium weight overrides whatever weight bodyLarge defines, while bodyLarge
      // still supplies the size and line height.
      Text(
        "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062d\u0633\u0627\u0628...",
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
      )
    }
  }
}
