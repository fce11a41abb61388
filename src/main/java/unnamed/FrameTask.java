package unnamed;

/**
 * The canvas's sound player: stopped on pause and resume, closed on exit.
 */
public final class FrameTask extends Menu
{
	public FrameTask(BaseGameCanvas canvas)
	{
		// Registers itself with the canvas when constructed.
		canvas.frameTask = this;
	}

	public final void onLifecycleChange()
	{
		stopAll();
	}

	public final void shutdown()
	{
		close();
	}
}
