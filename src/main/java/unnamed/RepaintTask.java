/*
 * A timer task that asks its canvas to repaint each time the timer runs it.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public class RepaintTask extends TimerTask {

	Canvas canvas;

	public RepaintTask(Canvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.repaint();
	}
}
