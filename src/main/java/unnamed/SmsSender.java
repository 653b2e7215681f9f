package unnamed;

/**
 * Sends one text over sms:// on its own thread; sends from all instances share one lock, so they
 * never overlap.
 */
public class SmsSender implements Runnable
{
	/**
	 * Static, so sends from separate SmsSender threads wait on this one lock inside sendSms.
	 */
	private static final Object LOCK = new Object();

	private final String phone;
	private final String subject;
	private final String body;

	public SmsSender(String phone, String subject, String body) {
		this.phone = phone;
		this.subject = subject;
		this.body = body;
	}

	public void run() {
		// subject becomes the "name: " prefix of the text.
		TextMessageSender.sendSms(LOCK, phone, subject, body);
	}
}
