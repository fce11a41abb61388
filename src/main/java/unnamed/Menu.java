package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: slots hold sounds from bank 12, a dispatched slot plays on the next frame.
 */
public class Menu
{
	private final Player[] players = new Player[8];
	private final int[]    ids = new int[8];
	private boolean        enabled = true;
	private int            queued = -1;
	private int            selected = -1;

	public final boolean hasItem(int slot)
	{
		return ids[slot] != 0;
	}

	public final void addItem(int slot, int resourceId)
	{
		ids[slot] = resourceId;
		players[slot] = null;
	}

	public final void setEnabled(boolean on)
	{
		enabled = on;
	}

	/** Queues slot's sound; run() starts it. */
	public final void dispatchKey(byte slot)
	{
		if (enabled && hasItem(slot))
		{
			queued = slot;
		}
	}

	public final boolean isActive(int slot)
	{
		return players[slot] != null && players[slot].getState() == Player.STARTED;
	}

	/** Stops every sound and drops a queued one. */
	public final void hide()
	{
		queued = -1;
		for (int i = 0; i < players.length; i++)
		{
			if (isActive(i))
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

	/** Frees the players; each is made again from its resource when next played. */
	public final void refresh()
	{
		hide();
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				players[i].close();
				players[i] = null;
			}
		}
	}

	public final boolean canSelect(int slot)
	{
		selected = slot;
		return enabled && Game.soundEnabled && hasItem(slot) && !isActive(slot);
	}

	public final void select()
	{
		dispatchKey((byte)selected);
	}

	/** Starts the queued sound; called once a frame. */
	public final void run()
	{
		int slot = queued;
		queued = -1;
		if (slot < 0 || !enabled)
		{
			return;
		}
		try
		{
			if (players[slot] == null)
			{
				players[slot] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.copyEntry(ids[slot])), "audio/x-wav");
				players[slot].realize();
			}
			hide();
			players[slot].start();
		}
		catch (Exception e)
		{
			// A sound that cannot be played is skipped.
		}
	}
}
