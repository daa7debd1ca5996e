/*
 * Holds fixed pieces of Compose UI for the delivery app as ready-made lambdas, each showing one
 * hard-coded label, a short text block, a logo or an image. Callers pass these values into the
 * content, title or label slots of Material 3 components instead of writing the lambda inline. The
 * receiver type of each lambda decides where it fits: RowScope ones go into button content,
 * ColumnScope ones into column-based containers such as card content, and receiver-less ones into
 * slots like dialog titles or text field labels. No state is shared between them, and they can be
 * used in any order.
 */
package com.example.localdelivery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.localdelivery.R

/**
 * As a Kotlin object, this is created once, on first access, so each property holds one lambda
 * instance, and a caller passing it as a slot argument passes the same instance on every
 * recomposition.
 */
object ComposableSingletonsDeliveryAppKt {
  /**
   * The headlineMedium style is read from MaterialTheme when the lambda is composed, so it follows
   * whichever theme encloses the call site rather than a value fixed at creation.
   */
  val menuIcon: @Composable() RowScope.() -> Unit = {
      Text("☰",style = MaterialTheme.typography.headlineMedium)
  }

  /**
   * aboutUs and aboutUsTitle render the same text but are separate lambdas, so editing one label
   * leaves the other unchanged.
   */
  val aboutUs: @Composable() () -> Unit = {
    Text("من نحن")
  }

  val privacyPolicy: @Composable() () -> Unit = {
    Text("سياسة الخصوصية")
  }

  val joinUs: @Composable() () -> Unit = {
    Text("كن معنا")
  }

  val logout: @Composable() () -> Unit = {
    Text("تسجيل الخروج")
  }

  val backToOrders: @Composable() RowScope.() -> Unit = {
    Text("رجوع إلى الطلبات")
  }

  /**
   * okButton and privacyOkButton are separate instances with the same label. Changing one does not
   * change the other.
   */
  val okButton: @Composable() RowScope.() -> Unit = {
    Text("حسناً")
  }

  val aboutUsTitle: @Composable() () -> Unit = {
    Text("من نحن")
  }

  /**
   * spacedBy puts a 12 dp gap only between the logo and the text, not before the first child or
   * after the last, and both children are centred horizontally within the column's width.
   */
  val aboutContent: @Composable() () -> Unit = {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The logo size is passed explicitly here, so resizing it in this dialog does not depend
        // on any default HgoLogo might have.
        HgoLogo(width = 150.dp, height = 60.dp)

        Text(
            "تطبيق للتوصيل المحلي يربط المستفيد بالمندوب بطريقة بسيطة وواضحة. يتيح إنشاء الطلبات، تقديم عروض التوصيل، ومتابعة الطلب حتى الاستلام."
        )
    }
}

  val privacyOkButton: @Composable() RowScope.() -> Unit = {
    Text("حسناً")
  }

  val privacyPolicyTitle: @Composable() () -> Unit = {
    Text("سياسة الخصوصية")
  }

  val privacyText: @Composable() () -> Unit = {
    Text(
    "يحترم HGO خصوصية المستخدمين. تُستخدم بيانات الحساب والطلبات والموقع لتقديم خدمة التوصيل وتشغيل الميزات المرتبطة بالطلب. يظهر موقع المندوب للمستفيد أثناء تنفيذ الطلب عند تفعيل مشاركة الموقع."
    )
  }

  /**
   * logout, logoutButton and logoutConfirm all show the same text as three independent instances;
   * a wording change must be made in each one that should change.
   */
  val logoutButton: @Composable() RowScope.() -> Unit = {
    Text("تسجيل الخروج")
  }

  val cancelButton: @Composable() RowScope.() -> Unit = {
    Text("إلغاء")
  }

  val logoutConfirm: @Composable() () -> Unit = {
    Text("تسجيل الخروج")
  }

  val logoutQuestion: @Composable() () -> Unit = {
    Text("هل تريد تسجيل الخروج من هذا الحساب؟")
  }

  /**
   * Only the font weight is overridden, so size and the other text attributes still come from the
   * default text style in effect at the call site.
   */
  val newOrderButton: @Composable() RowScope.() -> Unit = {
    Text("＋ إنشاء طلب جديد", fontWeight = FontWeight.Bold)
  }

  /**
   * The 20 dp padding applies to all four sides of the text itself, so it adds to whatever padding
   * the caller's container already has.
   */
  val noOrdersCard: @Composable() ColumnScope.() -> Unit = {
    Text(
    "ما عندك طلبات حاليًا. ابدأ أول مشوار مع HGO.",
    modifier = Modifier.padding(20.dp),
    style = MaterialTheme.typography.bodyMedium
    )
  }

  /**
   * backButton, acceptOfferBackButton, cancelDialogBackButton and messagesBackButton have
   * identical content; keeping them separate lets each screen's label be changed alone.
   */
  val backButton: @Composable() RowScope.() -> Unit = {
    Text("رجوع")
  }

  val saveDraftButton: @Composable() RowScope.() -> Unit = {
    Text("حفظ المسودة على الجهاز")
  }

  val openCourierMapButton: @Composable() RowScope.() -> Unit = {
    Text("📍 فتح موقع المندوب")
  }

  val reorderButton: @Composable() RowScope.() -> Unit = {
    Text("إعادة الطلب مع تعديل التفاصيل")
  }

  val openPickupMapButton: @Composable() RowScope.() -> Unit = {
    Text("فتح نقطة الاستلام على الخريطة")
  }

  val openDeliveryMapButton: @Composable() RowScope.() -> Unit = {
    Text("فتح موقع التسليم على الخريطة")
  }

  val approveShamCashButton: @Composable() RowScope.() -> Unit = {
    Text("اعتماد حوالة Sham Cash")
  }

  val cancelOrderRegisteredButton: @Composable() RowScope.() -> Unit = {
    Text("إلغاء الطلب بسبب مسجل")
  }

  val acceptAssignButton: @Composable() RowScope.() -> Unit = {
    Text("قبول وتعيين")
  }

  val acceptOfferBackButton: @Composable() RowScope.() -> Unit = {
    Text("رجوع")
  }

  val confirmAgreement: @Composable() () -> Unit = {
    Text("تأكيد الاتفاق")
  }

  val confirmCancelButton: @Composable() RowScope.() -> Unit = {
    Text("تأكيد الإلغاء")
  }

  val cancelDialogBackButton: @Composable() RowScope.() -> Unit = {
    Text("رجوع")
  }

  val cancelReasonLabel: @Composable() () -> Unit = {
    Text("سبب الإلغاء")
  }

  val zoomInvoiceButton: @Composable() RowScope.() -> Unit = {
    Text("🔍 تكبير صورة الفاتورة")
  }

  val closeButton: @Composable() RowScope.() -> Unit = {
    Text("إغلاق")
  }

  val invoiceReferenceLabel: @Composable() () -> Unit = {
    Text("مرجع الإثبات أو وصف الفاتورة")
  }

  val invoiceDescriptionHint: @Composable() () -> Unit = {
    Text("يمكنك كتابة وصف أو تصوير الفاتورة مباشرة.")
  }

  /**
   * titleMedium is taken from the current theme, which makes this label larger than the default
   * body text of the other button labels here.
   */
  val openCameraButton: @Composable() RowScope.() -> Unit = {
    Text("📷  فتح الكاميرا وتصوير الفاتورة",style = MaterialTheme.typography.titleMedium)
  }

  val userChatCloseButton: @Composable() RowScope.() -> Unit = {
    Text("إغلاق")
  }

  val messageUserLabel: @Composable() () -> Unit = {
    Text("مراسلة المستخدم")
  }

  val writeMessageLabel: @Composable() () -> Unit = {
    Text("اكتب رسالة")
  }

  val messageUserCancelButton: @Composable() RowScope.() -> Unit = {
    Text("إلغاء")
  }

  val unlinkDeviceLabel: @Composable() () -> Unit = {
    Text("فك ارتباط الجهاز")
  }

  val unlinkDeviceQuestion: @Composable() () -> Unit = {
    Text("هل تريد فك ارتباط جهاز هذا المندوب؟ سيتمكن المندوب بعدها من ربط جهاز جديد عند تسجيل الدخول.")
  }

  /**
   * The two Text calls are emitted in order with no spacing between them; their layout and gaps
   * come entirely from the column that invokes this lambda.
   */
  val panelInfo: @Composable() ColumnScope.() -> Unit = {
    Text("منطقة وصفية واحدة · بحث 15 دقيقة · عرض 10 دقائق · حتى 3 طلبات نشطة لكل مندوب.")
    Text("بعض الخدمات الإضافية ووسائل الدفع الإلكتروني ستتوفر في إصدارات لاحقة.")
  }

  val approveButton: @Composable() RowScope.() -> Unit = {
    Text("اعتماد")
  }

  val rejectButton: @Composable() RowScope.() -> Unit = {
    Text("رفض")
  }

  val unlinkDeviceCancelButton: @Composable() RowScope.() -> Unit = {
    Text("إلغاء")
  }

  val shamCashRejectButton: @Composable() RowScope.() -> Unit = {
    Text("رفض")
  }

  val shamCashApproveButton: @Composable() RowScope.() -> Unit = {
    Text("اعتماد")
  }

  /**
   * notificationsButton and notificationsOutlinedButton produce the same content; the button style
   * that wraps each one is decided by the caller, not here.
   */
  val notificationsButton: @Composable() RowScope.() -> Unit = {
    Text("🔔 التنبيهات")
  }

  val notificationsOutlinedButton: @Composable() RowScope.() -> Unit = {
    Text("🔔 التنبيهات")
  }

  val messagesButton: @Composable() RowScope.() -> Unit = {
    Text("💬 الرسائل")
  }

  val messagesOutlinedButton: @Composable() RowScope.() -> Unit = {
    Text("💬 الرسائل")
  }

  val replyAdminLabel: @Composable() () -> Unit = {
    Text("اكتب ردًا إلى الإدارة")
  }

  val markAllReadButton: @Composable() RowScope.() -> Unit = {
    Text("تعليم الكل كمقروء")
  }

  val notificationsCloseButton: @Composable() RowScope.() -> Unit = {
    Text("إغلاق")
  }

  val userChatLabel: @Composable() () -> Unit = {
    Text("محادثة المستخدم")
  }

  val userChatMessageLabel: @Composable() () -> Unit = {
    Text("اكتب رسالة")
  }

  val messagesBackButton: @Composable() RowScope.() -> Unit = {
    Text("رجوع")
  }

  val storeLabel: @Composable() () -> Unit = {
    Text("متجر / مطعم / صيدلية")
  }

  val courierLabel: @Composable() () -> Unit = {
    Text("مندوب")
  }

  val copyHgoNumberButton: @Composable() RowScope.() -> Unit = {
    Text("📋 نسخ رقم HGO")
  }

  /**
   * painterResource loads the drawable during composition. fillMaxWidth takes the full incoming
   * width while the height stays fixed at 70 dp. ContentScale.Fit scales the image to fit inside
   * that box without distortion, so a logo with a different aspect ratio leaves empty space on one
   * axis. The content description is what accessibility services announce for the image.
   */
  val shamCashLogoButton: @Composable() RowScope.() -> Unit = {
    Image(
    painter = painterResource(R.drawable.sham_cash_logo),
    contentDescription = "Sham Cash",
    modifier = Modifier.fillMaxWidth().height(70.dp),
    contentScale = ContentScale.Fit
    )
  }

  val copyShamCashAccountButton: @Composable() RowScope.() -> Unit = {
    Text("نسخ حساب Sham Cash للإدارة")
  }

  /**
   * Having no receiver lets this fit a text field's label slot, paired with
   * sendTransferNumberButton for the action that submits the entered number.
   */
  val transferNumberLabel: @Composable() () -> Unit = {
    Text("رقم الحوالة")
  }

  val sendTransferNumberButton: @Composable() RowScope.() -> Unit = {
    Text("إرسال رقم الحوالة")
  }

}
