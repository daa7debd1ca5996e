/*
 * Renders HgoPaymentPanel alone in a bare ComponentActivity for a given LocalOrder and counts the
 * nodes showing each text. The first case checks the amount before any purchase is recorded. The
 * second checks the amount and reward line once a purchase, agreement and reward are set.
 */
package com.example.localdelivery.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.localdelivery.ComposeNodes
import com.example.localdelivery.domain.Agreement
import com.example.localdelivery.domain.DeliveryReward
import com.example.localdelivery.domain.LocalOrder
import com.example.localdelivery.domain.OrderKind
import com.example.localdelivery.domain.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HgoPaymentPanelTest {
    @After fun tearDown() = ComposeNodes.uninstall()

    /**
     * Installs ComposeNodes on every call and builds a new activity each time; tearDown uninstalls
     * once after the test.
     */
    private fun show(order: LocalOrder) {
        ComposeNodes.install()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { HgoPaymentPanel(order) }
        ComposeNodes.idle()
    }

    @Test
    fun showsTheTotalOrAPlaceholderAndTheRewardLine() {
        // A purchase order with a 5000 budget and no recorded purchase shows the placeholder
        // amount and no free-delivery line.
        val order = LocalOrder("o1", "c1", OrderKind.PURCHASE, "خبز", "فرن", "المزة", "بناء", 5000, 0, 1)
        show(order)
        assertEquals(1, ComposeNodes.byText("المبلغ: يتحدد بعد تسجيل ثمن البضاعة").size)
        assertEquals(0, ComposeNodes.byText("توصيل مجاني ضمن عرض HGO").size)

        show(order.copy(
            purchase = Purchase(4000, "فاتورة", 1),
            agreement = Agreement("f1", "k1", 1500, 4000, 150, 30, 1),
            reward = DeliveryReward("camp", "o1", 500, 1),
        ))
        // The amount is shown in Arabic-Indic digits with grouping, while the reward line keeps
        // Latin digits.
        assertEquals(1, ComposeNodes.byText("المبلغ: ٥٬٠٠٠ ل.س جديدة").size)
        assertEquals(1, ComposeNodes.byText("تعويض المندوب محفوظ: 500 ل.س").size)
    }
}
