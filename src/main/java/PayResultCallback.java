/**
 * Handles a boolean outcome for the row in PayPoints.selectedIndex: true zeroes its credits and
 * calls MessageBox.applyEvent with its flag, while false calls MessageBox.handleEventResult.
 */
public final class PayResultCallback implements a.a.a.a.b.a_2 {
    public final void a(boolean success) {
        if (success) {
            System.out.println("callback-----支付成功");
            PayPoints.credits[PayPoints.selectedIndex] = 0;
            MessageBox.applyEvent(PayPoints.enabledFlags[PayPoints.selectedIndex]);
        } else {
            System.out.println("callback-----未完成支付");
            MessageBox.handleEventResult(PayPoints.enabledFlags[PayPoints.selectedIndex]);
        }
    }
}
