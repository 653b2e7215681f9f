/*
 * Runnable that sleeps for the given milliseconds, then animates the RingMenu only if it is
 * neither selecting nor idle.
 */
package unnamed;

class DelayedTask implements Runnable {
	private final RingMenu job;
	private final int delay;


	DelayedTask( RingMenu job, int delay ) {
		this.job = job;
		this.delay = delay;
	}


	public void run() {
		try {
			Thread.sleep( delay );
		}
		catch ( InterruptedException ie ) {
			ie.printStackTrace();
		}
		if ( !RingMenu.isSelecting( job ) && !RingMenu.isIdle( job ) ) {
			job.animate();
		}
	}
}
