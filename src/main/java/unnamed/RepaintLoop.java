/*
 * A display-thread loop that keeps itself going. run queues itself again with callSerially until
 * it is paused, repaints the canvas when a repaint has been asked for, and keeps a one-second
 * timer task only while a key was pressed in the last five minutes. After that, or once stop sets
 * exiting, the timer is cancelled, and the next active pass creates a new one.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

// Runs on the display thread and repaints the canvas while the user is active.

public class RepaintLoop implements Runnable {
    private Canvas canvas;
    private Display display;
    private boolean paused;
    public static boolean exiting;
    private Timer timer;
    /**
     * A static flag shared by every loop. run clears it before repainting, so a request made
     * during the repaint causes another one.
     */
    public static boolean repaintRequested=false;
    public void requestRepaint(){ repaintRequested=true;  }

    int ticks=0;

    public RepaintLoop(Canvas canvas, Display display) {
        this.canvas = canvas;
        this.display = display;
        timer=new Timer();
        // The first timer starts after one second. One recreated in run starts at once.
        timer.schedule(new RepaintTask(canvas),1000,1000);
    }

    public void resume() {
        paused = false;
        display.callSerially(this);
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        pause();
        exiting = true;
    }

    public void run() {
        final long now = System.currentTimeMillis();
        // lastKeyTime and lastPaintTime are static fields kept by StackCanvas.
        final long timeSinceLastKey = now - StackCanvas.lastKeyTime;
        // keep ticking for five minutes after the last key press, unless exiting
        if (timeSinceLastKey < 300000L && !exiting) {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new RepaintTask(canvas), 0, 1000);
            }
            if (repaintRequested) {
                repaintRequested = false;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
				    canvas.repaint();
				    // serviceRepaints forces the pending paint at once, but only when the last
				    // paint was more than 333 ms ago. This limits forced paints to about three a
				    // second.
				    if(now - StackCanvas.lastPaintTime > 333L)
					   canvas.serviceRepaints();
			} 
        }
        else {
              // Clearing exiting here means that a later resume, with a recent key press, starts
              // ticking again.
              exiting = false;
              if (timer!=null) {
                timer.cancel();
                timer=null; //don't do the tick toc anymore
              }
        }

        // pause only stops the re-queueing. resume must call callSerially to start the loop again.
        if (!paused) {
            display.callSerially(this);
        }
    }
}
