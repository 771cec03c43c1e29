/*
 * Keeps a fixed table of MIDI players loaded from resources and lets only one play at a time. init
 * sizes the table once, and register loads a track into the first free slot with its loop count
 * and flag byte; bit 64 of that byte marks priority. play starts a slot after stopping the player
 * started last. playingIndex remembers that player and is what each new request is weighed
 * against.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager
{
    private static int playingIndex = -1;
    private static int capacity = -1;
    private static Player[] players = null;
    public static byte[] flags = null;
    public static byte[] loops = null;
    private static byte[] states = null;

    /**
     * Only the first call sizes the arrays, and later calls are ignored even with another size;
     * register and play need it to have run.
     */
    public static final void init(int size)
    {
        if (capacity == -1)
        {
            capacity = size;
            players = new Player[size];
            flags = new byte[size];
            loops = new byte[size];
            states = new byte[size];
        }
    }

    /**
     * Only type 0 loads anything; other types return -1. loopCount and flags are cast to byte, so
     * values above 127 wrap.
     */
    public static final int register(String res, byte type, int loopCount, int flags, boolean priority)
    {
        int index = -1;
        switch (type)
        {
            default:
                break;
            case 0:
                index = loadTrack(res);
                break;
        }
        if (index != -1)
        {
            loops[index] = (byte) loopCount;
            SoundManager.flags[index] = (byte) flags;
            if (priority)
            {
                SoundManager.flags[index] |= 64;
            }
        }
        return index;
    }

    private static int loadTrack(String res)
    {
        // The name becomes an absolute resource path: "theme" gives "/theme.m".
        res = "/".concat(res).concat(".m");
        int i = 0;
        InputStream stream = null;
        Player player = null;
        // Returns -1 when no slot is free or loading fails; the player is realized at load time.
        if ((i = findFreeSlot()) != -1 && players[i] == null)
        {
            try
            {
                (player = Manager.createPlayer(stream = res.getClass().getResourceAsStream(res),
                        "audio/midi")).realize();
                players[i] = player;
                states[i] = 0;
            } catch (IOException ioe)
            {
                i = -1;
            } catch (MediaException me)
            {
                if (player != null) player.close();
                i = -1;
            }
        }
        return i;
    }

    public static final boolean play(int index)
    {
        if (index != -1 && players[index] != null && states[index] == 0)
        {
            return startPlayer(index);
        }
        return false;
    }

    private static boolean startPlayer(int index)
    {
        Player player = players[index];
        if (states[index] != 2)
        {
            Player bgm = null;
            byte bgmFlags;
            if (playingIndex != -1)
            {
                bgm = players[playingIndex];
                bgmFlags = flags[playingIndex];
            } else
            {
                bgm = player;
                bgmFlags = flags[index];
            }

            boolean bgmPlaying = false;
            byte curFlags = flags[index];
            boolean curPriority = (curFlags & 64) != 0;

            byte curPlayState = (byte) (curFlags & 64);
            byte bgmPlayState = (byte) (bgmFlags & 64);

            // When the last-started player is playing, or this one if none has started, a request
            // without bit 64 is refused. A priority request passes both tests and interrupts it,
            // even restarting itself.
            if ((bgmPlaying = bgm.getState() == Player.STARTED))
            {
                if ((index != playingIndex && curPlayState < bgmPlayState) ||
                        (!curPriority && (index == playingIndex || curPlayState == bgmPlayState)))
                {
                    return false;
                }
            }

            if (bgmPlaying)
            {
                try
                {
                    bgm.stop();
                } catch (Exception e)
                {
                }
            }

            // A failed prefetch is ignored; a failed start returns false and leaves playingIndex
            // unchanged.
            try
            {
                player.prefetch();
            } catch (Exception e)
            {
            }

            try
            {
                player.setLoopCount(loops[index]);
                player.start();
                playingIndex = index;
                return true;
            } catch (Exception e)
            {
                return false;
            }
        } else
        {
            try
            {
                player.realize();
                player.start();
            } catch (Exception e)
            {
            }
            playingIndex = index;
            return true;
        }
    }

    public static final boolean stop(int index)
    {
        // Returns true for any loaded slot even if it was not playing; playingIndex keeps pointing
        // at it.
        if (players[index] != null && states[index] == 0)
        {
            Player player = players[index];
            try
            {
                if (player.getState() == Player.STARTED)
                {
                    player.stop();
                }
                return true;
            } catch (MediaException me)
            {
                return false;
            }
        }
        return false;
    }

    private static int findFreeSlot()
    {
        for (int i = 0; i < capacity; i++)
        {
            if (players[i] == null)
            {
                return i;
            }
        }
        return -1;
    }
}
