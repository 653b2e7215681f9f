package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactsTest {


	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void explore() throws Exception {
		Phone.signUp("alice", "secret");
		Contact3 c = new Contact3(-1, -1, -1);
		c.name = "Bob"; c.type = 2;
		c.attributes.setProperty((byte) 1, "bob");
		c.attributes.setProperty((byte) 2, "+447700900002");
		Phone.onDisplay(() -> Navigator2.getInstance().pushWithData(ScreenFactory.createScreen(7), c, 1, App.canvas));
		ContactCardScreen card = Phone.waitFor(ContactCardScreen.class);
		ScrollingObjectPlane area = card.getContentArea();
		System.out.println("focus " + area.focus + " size " + area.size());
		for (int i = 0; i < 4; i++) {
			Phone.key(-2);
			Thread.sleep(300);
			System.out.println("focus " + area.focus + " item " + area.getItem());
		}
	}

	static Object field2(Object o, Class c, String n) throws Exception { java.lang.reflect.Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o); }
}
