/**
 * 反馈发送线程
 */
final class FeedbackSender implements Runnable {
    /* 所属监听器 */
    private final ReceiverFormListener listener;
 
    /* 构造 */
    FeedbackSender(ReceiverFormListener listener) {
        this.listener = listener;
    }
 
    /* 执行 */
    public final void run() {
        // The SMS goes to the number and message held by the listener's screen.
        SmsSender sms = new SmsSender();
        boolean sent;
       
        // 先准备，再发送
        sent = sms.prepareSms(listener.screen.phoneNumber, listener.screen.message) && sms.sendPreparedSms() ;
        // With &&, sending is tried only after a successful prepare, so a failed prepare shows the
        // failure text.
        if(sent) {            
            // 显示成功提示
            HelpScreen.getResultAlert(listener.screen).setString("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u0443\u0441\u043f\u0435\u0448\u043d\u043e!");
        }
        else {
            // 显示失败提示
            HelpScreen.getResultAlert(listener.screen).setString("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438!");
        }
        // The result alert is displayed after its text has been set for either outcome.
        KuGouPlayer.display.setCurrent(HelpScreen.getResultAlert(listener.screen));
    }   
}
