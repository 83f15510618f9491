/*
 * Drives a one-shot or looping sprite animation from elapsed milliseconds, and separately manages
 * three sound channels as static MMAPI players. setAnimation must come before update: a new widget
 * has loops 0 and counts as finished, so it only draws frame 0. Sounds are stored by id through
 * initSoundBank and loadSound, and playChannel builds a fresh player from the stored bytes each
 * time.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one animation of a sprite bank at a screen position, a frame every FRAME_TIME ms.
 *
 * Its statics are the sound channels: each channel holds at most one MMAPI player, and a sound
 * played on a channel replaces what was playing there. No sound call throws.
 */
final class AnimatedWidget
{
	private static final int FRAME_TIME = 100;
	private static byte[][] soundData;
	private static String[] soundTypes;
	private static Player[] channels = new Player[3];

	int animation;
	int x;
	int y;
	private final Sprite sprite;
	private int frame;
	private int time;
	private int loops;

	AnimatedWidget(Sprite sprite, int x, int y)
	{
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	/** loops is how many times the animation plays; -1 plays it for ever. */
	void setAnimation(int anim, int loops)
	{
		animation = anim;
		this.loops = loops;
		frame = 0;
		time = 0;
	}

	void update(int dt)
	{
		if (isFinished())
		{
			return;
		}
		// Elapsed time is spent in whole frames and the rest is kept: dt 250 advances two frames
		// and leaves 50 ms.
		for (time += dt; time >= FRAME_TIME; time -= FRAME_TIME)
		{
			if (++frame >= sprite.frameCount(animation))
			{
				// Only a positive count is decremented, so -1 never reaches 0; when the count runs
				// out the last frame stays shown and update stops.
				if (loops > 0 && --loops == 0)
				{
					frame = sprite.frameCount(animation) - 1;
					return;
				}
				frame = 0;
			}
		}
	}

	boolean isFinished()
	{
		return loops == 0;
	}

	void draw()
	{
		sprite.drawFrame(GameCanvas.mainGraphics, animation, frame, x, y, 0, 0, 0);
	}

	// ---- sound channels

	static void initSoundBank(int count)
	{
		soundData = new byte[count][];
		soundTypes = new String[count];
	}

	static void loadSound(byte[] data, String type, int id, boolean preload)
	{
		soundData[id] = data;
		soundTypes[id] = type;
	}

	/** loops 0 repeats the sound until it is stopped. */
	static void playChannel(int channel, int id, int loops, int volume, int unused)
	{
		// Closing the old player first keeps one player per channel; a failed creation leaves the
		// channel empty, so isChannelBusy reports false.
		stopChannel(channel);
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[id]);
			// MMAPI takes -1 for endless looping.
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
			channels[channel] = player;
		}
		catch (Throwable e)
		{
			channels[channel] = null;
		}
	}

	static void resumeChannel(int channel)
	{
		try
		{
			channels[channel].start();
		}
		catch (Throwable e)
		{
		}
	}

	static boolean isChannelBusy(int channel)
	{
		try
		{
			return channels[channel] != null && channels[channel].getState() == Player.STARTED;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	static void stopChannel(int channel)
	{
		if (channels[channel] != null)
		{
			try
			{
				channels[channel].close();
			}
			catch (Throwable e)
			{
			}
			channels[channel] = null;
		}
	}

	static void stopAllChannels()
	{
		for (int i = 0; i < channels.length; i++)
		{
			stopChannel(i);
		}
	}
}
