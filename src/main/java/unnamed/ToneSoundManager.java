/*
 * Gives the messenger's alert cues: a vibration with an alarm-sound fallback, and two short tone
 * sequences played through the device tone player. playTone writes the volume into both shared
 * sequences, starts a new player and keeps it in activePlayers. playerUpdate, registered on each
 * player, stops, releases and removes that player at end of media.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public class ToneSoundManager implements PlayerListener {
	private static Hashtable activePlayers = new Hashtable();
    
	static byte BASE_NOTE = 60;
	static byte MIDDLE_NOTE = 60;
	static byte NEXT_NOTE = 61;
	static byte HIGH_NOTE = 62;
	static byte LOW_NOTE = (byte)(MIDDLE_NOTE - 1);
	static byte LOW_NOTE_ALT = (byte)(MIDDLE_NOTE - 1);
	static byte OCTAVE_NOTE = 72; // high C
	static byte OCTAVE_LOW_NOTE = (byte)(OCTAVE_NOTE - 1); // high B
	static byte MINOR_NOTE = (byte)(MIDDLE_NOTE - 2); // A#

	static byte FOURTH_LOW_NOTE = (byte)(MIDDLE_NOTE - 6);

	static byte FIFTH_NOTE = (byte)(MIDDLE_NOTE - 6 + 12);
	static byte NO_NOTE = -1;

	static byte SHORT_DURATION = 8;
	static byte BLOCK_DURATION = 4;

	static long lastPlayTime = 0;

	/**
	 * Sequence layout: version, tempo and volume pairs, then note and duration pairs; index 5
	 * holds the volume that playTone writes.
	 */
	static byte[] SEQUENCE_ONE = {
		ToneControl.VERSION, 1,
		ToneControl.TEMPO, BASE_NOTE,
		ToneControl.SET_VOLUME, (byte)0, // overridden

		MIDDLE_NOTE, SHORT_DURATION,
		HIGH_NOTE, SHORT_DURATION,
		NEXT_NOTE, SHORT_DURATION,
		OCTAVE_NOTE, SHORT_DURATION,
		MIDDLE_NOTE, BLOCK_DURATION,
	};

	/**
	 * Differs from SEQUENCE_ONE only in its last note.
	 */
	static byte[] SEQUENCE_TWO = {
		ToneControl.VERSION, 1,
		ToneControl.TEMPO, BASE_NOTE,
		ToneControl.SET_VOLUME, (byte)0, // overridden

		MIDDLE_NOTE, SHORT_DURATION,
		HIGH_NOTE, SHORT_DURATION,
		NEXT_NOTE, SHORT_DURATION,
		OCTAVE_NOTE, SHORT_DURATION,
		OCTAVE_NOTE, BLOCK_DURATION,
	};


	public static void alertVibrate() {
		if(Session.getInstance().vibrateMode>0) {
			// Mode 3 vibrates for 1000 ms and other positive modes pass 0; when vibrate returns
			// false, the alarm sound plays instead.
			if(!Display.getDisplay(App.midlet).vibrate(Session.getInstance().vibrateMode==3 ? 1000 : 0))
				AlertType.ALARM.playSound(Display.getDisplay(App.midlet));
		}
	}
	
	public static void playSound(boolean secondTone) {
		playTone(secondTone, Session.getInstance().toneVolume);
	}
	
	public static void playTone(boolean secondTone, int vol) {
		// Zero or negative volume means silence, so no player is created.
		if(vol<=0) return;
		SEQUENCE_ONE[5] = (byte)vol;
		SEQUENCE_TWO[5] = (byte)vol;

    	try {
    		Player player = Manager.createPlayer("device://tone");
	        player.realize();

	        ToneControl toneControl = (ToneControl)((Controllable)player)
                .getControl("ToneControl");

	        // secondTone true plays SEQUENCE_ONE, and false plays SEQUENCE_TWO.
	        if (secondTone) {
	        	toneControl.setSequence(SEQUENCE_ONE);
	        } else {
	        	toneControl.setSequence(SEQUENCE_TWO);
	        }
	        
			// Each player gets its own listener instance, and the listener holds no state.
			player.addPlayerListener(new ToneSoundManager());

			player.prefetch();
	        
			// keep a reference until playback has ended
			activePlayers.put(player,player);
			player.start();
    	} catch (IOException ioe) {
			Log.log("TTSoundManager.playSound(): caught ioe " + ioe.getClass().getName() + ", " + ioe.toString());
		} catch (MediaException me) {
			Log.log("TTSoundManager.playSound(): caught me " + me.getClass().getName() + ", " + me.toString());
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.stop();
			} catch (MediaException me) {
				Log.log("TTSoundManager.playerUpdate(): caught " + me.getClass().getName() + ", " + me.toString());
			}
			// Releases the device resources once the sequence ends, then drops the reference that
			// playTone kept.
			player.deallocate();
			player.close();
			activePlayers.remove(player);
		}
	}
}
