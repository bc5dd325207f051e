/*
 * Holds three composable lambdas for the problem dialog page as static fields: a warning icon, a
 * small loading indicator and a delete icon. Each is built once through composableLambdaInstance
 * and handed out by its getter. Each body follows the same pattern: it records source information
 * and asks the composer whether it must run, given the changed flags. If so, it emits its content
 * between optional trace start and end calls; otherwise it skips to the end of its group. Because
 * the fields are static and built once, every caller receives the same instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.ColorResources_androidKt;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicatorKt;

// Cached composable lambdas used by ProblemDialogPage.
public final class ComposableSingletons$ProblemDialogPageKt {
   /**
    * Single shared instance through which callers reach the getters.
    */
   public static final ComposableSingletons$ProblemDialogPageKt INSTANCE = new ComposableSingletons$ProblemDialogPageKt();

   // Warning icon
   private static Function2<Composer, Integer, Unit> lambda$1825178096 = (Function2) ComposableLambdaKt.composableLambdaInstance(1825178096,
         false, (Function2<Composer, Integer, Unit>) (composer, changedBoxed) -> {
      int changed = changedBoxed;
      ComposerKt.sourceInformation(composer, "C284@11670L56,286@11818L35,283@11626L253:ProblemDialogPage.kt#w9ysjf");
      // When shouldExecute returns false, the content from the previous composition is kept and
      // only skipToGroupEnd runs.
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         // Tracing calls run only while a trace is active, so ordinary composition pays nothing
         // for them. Start and end must stay paired.
         if (ComposerKt.isTraceInProgress()) {
            // The trace event uses the same integer key the lambda was registered under, so the
            // entry matches this lambda.
            ComposerKt.traceEventStart(1825178096, changed, -1,
                  "ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ComposableSingletons$ProblemDialogPageKt.lambda$1825178096.<anonymous> (ProblemDialogPage.kt:283)");
         }
         // Error-outline drawable tinted with the warning colour resource; the null content
         // description marks it as decorative.
         IconKt.Icon_ww6aTOc_3(PainterResources_androidKt.painterResource(R.drawable.ic_baseline_error_outline_24,
               composer, 0), null, null, ColorResources_androidKt.colorResource(R.color.colorWarning, composer, 0),
               composer, 48, 4);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      // Returning Unit satisfies the Function2 signature; the content itself is emitted through
      // the composer, not returned.
      return Unit.INSTANCE;
   });

   // Small loading indicator
   private static Function2<Composer, Integer, Unit> lambda$1950769639 = (Function2) ComposableLambdaKt.composableLambdaInstance(1950769639,
         false, (Function2<Composer, Integer, Unit>) (composer, changedBoxed) -> {
      int changed = changedBoxed;
      ComposerKt.sourceInformation(composer, "C289@11958L153:ProblemDialogPage.kt#w9ysjf");
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1950769639, changed, -1,
                  "ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ComposableSingletons$ProblemDialogPageKt.lambda$1950769639.<anonymous> (ProblemDialogPage.kt:289)");
         }
         // A 22dp indicator with 1dp passed as the second padding argument and zero for the other
         // sides.
         LoadingIndicatorKt.LoadingIndicator(PaddingKt.padding_qDBjuR0$default(SizeKt.size_3ABfNKs((Modifier) Modifier.Companion_2,
               Dp.constructor_impl(22)), 0.0F, Dp.constructor_impl(1), 0.0F, 0.0F, 13, null), composer, 6, 0);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
   });

   // Delete icon
   private static Function2<Composer, Integer, Unit> _lambda$_1059078127 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1059078127,
         false, (Function2<Composer, Integer, Unit>) (composer, changedBoxed) -> {
      int changed = changedBoxed;
      ComposerKt.sourceInformation(composer, "C299@12345L37,302@12535L35,298@12301L296:ProblemDialogPage.kt#w9ysjf");
      if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1059078127, changed, -1,
                  "ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ComposableSingletons$ProblemDialogPageKt.lambda$-1059078127.<anonymous> (ProblemDialogPage.kt:298)");
         }
         // Unlike the warning icon, this one sets an explicit 24dp size and is tinted with the
         // primary colour, not the warning colour.
         IconKt.Icon_ww6aTOc_3(PainterResources_androidKt.painterResource(R.drawable.ic_delete, composer, 0), null,
               SizeKt.size_3ABfNKs((Modifier) Modifier.Companion_2, Dp.constructor_impl(24)),
               ColorResources_androidKt.colorResource(R.color.colorPrimary, composer, 0), composer, 432, 0);
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
         }
      } else {
         composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
   });

   /**
    * Each getter returns the cached field itself, so repeated calls yield the same lambda object.
    */
   public final Function2<Composer, Integer, Unit> getLambda$_1059078127$simedpatient_common_release() {
      return _lambda$_1059078127;
   }

   public final Function2<Composer, Integer, Unit> getLambda$1825178096$simedpatient_common_release() {
      return lambda$1825178096;
   }

   public final Function2<Composer, Integer, Unit> getLambda$1950769639$simedpatient_common_release() {
      return lambda$1950769639;
   }
}
