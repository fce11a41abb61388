package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: slots hold sounds from bank 12, a dispatched slot plays on the next frame.
 * A sound that MMAPI cannot play is skipped without notice.
 */
public class Menu
{
	private final Player[] players = new Player[8];
	private final byte[][] sounds = new byte[8][];
	private boolean        enabled = true;
	/**
	 * -1 means nothing is queued. run() sets it back to -1 each time it reads it.
	 */
	private int            queued = -1;
	/**
	 * canPlay sets this and playChecked reads it, so canPlay must run first.
	 */
	private int            selected = -1;

	public final boolean hasSound(int slot)
	{
		return sounds[slot] != null;
	}

	/** Copies the sound's bytes now, so the caller may free the bank afterwards. */
	public final void addSound(int slot, int resourceId)
	{
		sounds[slot] = ResourceLoader.copyEntry(resourceId);
	}

	public final void setEnabled(boolean on)
	{
		enabled = on;
	}

	/** Queues slot's sound; run() starts it. */
	public final void play(byte slot)
	{
		// A disabled player or an empty slot is ignored. Only one sound is queued, so a later play
		// before run() replaces an earlier one.
		if (enabled && hasSound(slot))
		{
			queued = slot;
		}
	}

	public final boolean isPlaying(int slot)
	{
		return players[slot] != null && players[slot].getState() == Player.STARTED;
	}

	/** Stops every sound and drops a queued one. */
	public final void stopAll()
	{
		queued = -1;
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				try
				{
					players[i].stop();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/** Stops and frees the players. */
	public final void close()
	{
		stopAll();
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				players[i].close();
				players[i] = null;
			}
		}
	}

	public final boolean canPlay(int slot)
	{
		// The slot is recorded even when canPlay returns false.
		selected = slot;
		return enabled && Game.soundEnabled && hasSound(slot) && !isPlaying(slot);
	}

	public final void playChecked()
	{
		play((byte)selected);
	}

	/**
	 * Starts the queued sound; called once a frame. Each play takes a fresh player, since
	 * MicroEmulator closes a sound when it ends.
	 */
	public final void run()
	{
		int slot = queued;
		// The queue is cleared before the try, so a sound that fails to start is not tried again
		// every frame.
		queued = -1;
		if (slot < 0 || !enabled)
		{
			return;
		}
		// Only one sound plays at a time: every other player is stopped first.
		stopAll();
		try
		{
			if (players[slot] != null)
			{
				players[slot].close();
				players[slot] = null;
			}
			players[slot] = Manager.createPlayer(new ByteArrayInputStream(sounds[slot]), "audio/x-wav");
			players[slot].start();
		}
		catch (Exception e)
		{
		}
	}
}
