/*
 * Manages a fixed number of sound slots. Each slot holds a Mobile Media API Player built from
 * resource bytes, plus a loop count and a priority. moveTo only queues a slot in nextIndex, and
 * run later stops the current sound and starts the queued one. press stops playback, select closes
 * players, and shutdown closes them all and blocks new ones. Methods that touch the indices or
 * players are synchronized; whether sound is on is read from the host's soundOn.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements Runnable, GameListener {
    private BaseCanvas host;
    private int capacity;
    /**
     * Volatile because isEnabled reads it without holding the lock.
     */
    private volatile boolean stopped;
    private int nextIndex;
    private int currentIndex;
    private int[] loopCounts;
    private int[] priorities;
    private int volume = 100;
    private int lastPlayed = -1;
    private int lastStarted = -1;
    private Player[] players;
    private Player currentPlayer;

    /**
     * After this, setRect does nothing and isEnabled returns false.
     */
    public synchronized void shutdown() {
        if (!this.stopped) {
            this.stopped = true;
            select(-1);
        }
    }

    public boolean isEnabled() {
        this.host.applyState(false);
        return !this.stopped && this.host.soundOn;
    }

    /**
     * Playback is stopped before soundOn changes, so nothing keeps playing after sound is turned
     * off.
     */
    public void setActive(boolean enabled) {
        if (isEnabled() != enabled) {
            press(-1);
            this.host.soundOn = enabled;
            this.host.applyState(true);
        }
    }

    /**
     * Any byte other than 1, 2, 3 or 10 falls back to MIDI.
     */
    public String mimeType(byte b) {
        if (b == 1) {
            return "audio/x-wav";
        }
        if (b == 2) {
            return "audio/mpeg";
        }
        if (b == 3) {
            return "audio/amr";
        }
        return b == 10 ? "application/x-smaf" : "audio/midi";
    }

    /**
     * Clears nextIndex before starting, so one request plays at most once. Each step catches its
     * own Throwable, so a player that rejects setMediaTime or setLoopCount still starts.
     * currentIndex and currentPlayer change only if start succeeds.
     */
    public synchronized void run() {
        if (isEnabled() && this.nextIndex >= 0) {
            int current = this.currentIndex;
            int next = this.nextIndex;
            if (current >= 0) {
                press(0);
            }
            this.nextIndex = -1;
            Player player = this.players[next];
            try {
                player.prefetch();
                try {
                    player.setMediaTime(0);
                } catch (Throwable e) {
                }
                try {
                    player.setLoopCount(this.loopCounts[next]);
                } catch (Throwable e) {
                }
                try {
                    player.start();
                    this.currentIndex = next;
                    this.currentPlayer = player;
                } catch (Throwable e) {
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Closes any old player in the slot first. If getBytes or createPlayer throws, the slot is
     * left null. The MIME byte is looked up with the low 10 bits of resourceId.
     */
    public synchronized void setRect(int slot, int resourceId, int loopCount, int priority) {
        if (!this.stopped) {
            if (this.players[slot] != null) {
                select(slot);
            }
            this.loopCounts[slot] = loopCount;
            this.priorities[slot] = priority;
            try {
                byte[] bytes = ResourcePack.getBytes(resourceId);
                this.players[slot] = Manager.createPlayer(new ByteArrayInputStream(bytes), mimeType(ResourcePack.indexData[resourceId & 1023]));
                this.players[slot].realize();
                this.players[slot].prefetch();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * -1 closes every slot. A slot that is playing or queued is stopped first, so currentPlayer
     * never refers to a closed player.
     */
    public synchronized void select(int slot) {
        if (slot == -1) {
            for (int i = 0; i < this.capacity; i++) {
                select(i);
            }
            return;
        }
        if (this.currentIndex == slot || this.nextIndex == slot) {
            press(0);
        }
        if (this.players[slot] != null) {
            this.players[slot].close();
            this.players[slot] = null;
        }
    }

    /**
     * Only writes nextIndex for run to act on. A queued sound is replaced only by one of equal or
     * higher priority.
     */
    public synchronized void moveTo(int ignored, int slot) {
        // A full slot is queued only when nothing is queued or the queued slot's priority is at
        // most this one's.
        if (isEnabled() && this.players[slot] != null && (this.nextIndex < 0 || this.priorities[this.nextIndex] <= this.priorities[slot])) {
            int current = this.currentIndex;
            Player player = this.currentPlayer;
            // A started sound with higher priority is not interrupted.
            if (player == null || player.getState() != 400 || this.priorities[current] <= this.priorities[slot]) {
                this.nextIndex = slot;
            }
        }
    }

    /**
     * The argument is not used. The player is stopped only in state 400 (Player.STARTED), and the
     * queue is cleared as well.
     */
    public synchronized void press(int ignored) {
        if (this.currentPlayer != null) {
            try {
                if (this.currentPlayer.getState() == 400) {
                    this.currentPlayer.stop();
                }
            } catch (Throwable e) {
            }
            this.currentPlayer = null;
        }
        this.nextIndex = -1;
        this.currentIndex = -1;
    }

    /**
     * Registers itself on the host; the slot count is fixed here.
     */
    public SoundPlayer(BaseCanvas host, int capacity) {
        this.host = host;
        this.nextIndex = -1;
        this.currentIndex = -1;
        this.capacity = capacity;
        this.loopCounts = new int[capacity];
        this.priorities = new int[capacity];
        this.players = new Player[capacity];
        host.soundPlayer = this;
    }
}
