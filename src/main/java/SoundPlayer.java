import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static utility class for sound playback and file management
 */
public final class SoundPlayer {

    /**
     * Sound file names, each corresponding with an index in the sound file archive.
     */
    public static String[] soundNames = {
        //= 0
        "-",
        //= 1
        "dizzy",
        //= 2
        "happy",
        //= 3
        "hearts",
        //= 4
        "kiss",
        //= 5
        "lose",
        //= 6
        "-",
        //= 7
        "theme",
        //= 8
        "win",
        //= 9
        "level_begin",
        //= 10
        "-",
        //= 11
        "devil_cheer",
        //= 12
        "-",
        //= 13
        "devil_snicker",
        //= 14
        "meter_down",
        //= 15
        "-",
        //= 16
        "meter_empty"
    };
    /** Resource reader object for sound file archive. */
    private static ResourceReader soundData;
    /** Sound file player for sounds started from playSound */
    private static Player currentPlayer;
    /** Sound file player for sound triggered by decrease in Health meter */
    private static Player meterDownPlayer;
    /** Sound file player for sound triggered by Health meter being empty */
    private static Player meterEmptyPlayer;
    /** Sound file player for devil's cheer. */
    private static Player devilCheerPlayer;
    /** Sound file player for devil's snicker. */
    private static Player devilSnicker;
    /**
     * The index of the {@link #currentPlayer} sound, to prevent redundant player creation.<br>
     * A value of -1 indicates that no player is available.
     */
    private static int currentSound = -1;
    /** Whether the current sound should be looping. */
    private static boolean looping;
    /** Whether sound is enabled. */
    private static boolean soundEnabled;

    /**
     * Reads the first two bytes of an archive entry to choose the content type for
     * Manager.createPlayer, and restores the read position afterwards.
     */
    public static final String mimeTypeOf(ResourceReader file) {
        int pos = file.position();

        // Remembering the position and seeking back lets callers pass a reader that is part way
        // through, for example before asStream is taken, without losing their place.
        file.seek(0);

        short head = file.readShort();

        file.seek(pos);

        // A zero header marks an empty slot in the archive. The empty string makes
        // createCurrentPlayer skip player creation.
        if (head == 0) {
            return "";
        }

        // Any header other than zero or this value is treated as AMR, so a new format in the
        // archive needs its own check here.
        if (head == 21581) {
            return "audio/midi";
        }

        return "audio/amr";
    }
    /** Initializes the sound file archive by preparing the {@link #soundData} object. */
    public static final void loadSoundData() {
        // The archive is opened only once, so repeated calls are harmless. Every ResourceReader
        // built from soundData afterwards depends on this having run first.
        if (soundData == null) {
            soundData = new ResourceReader("sound.dat", false);
        }
    }

    /**
     * Finds the archive index for a sound by its name.
     * @param soundName The name of a sound file
     * @return  The index of the given name within {@link #soundNames},
     *          or {@code -1} if the name is not found.
     */
    private static int indexOfSound(String soundName) {
        String name;

        // Names are lower-cased and trimmed before matching, so "Win " finds "win". An empty name
        // returns -1 without scanning.
        if ((name = soundName.toLowerCase().trim()).length() > 0) {
            for (int i = 0; i < SoundPlayer.soundNames.length; i++) {
                // The placeholder "-" entries can still be matched by passing "-", which selects
                // an unused archive slot whose header may read as zero.
                if (name.equals(SoundPlayer.soundNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Creates a new sound player to use for sounds activated by playSound.
     */
    private static void createCurrentPlayer() {
        //Make sure any old player is truly released
        releaseCurrentPlayer();

        //Check for conditions where no player should be created
        if (currentSound < 0) {
            // A negative index means there is no valid selection, so the old player stays released
            // and currentPlayer remains null.
            return;
        }

        try {
            ResourceReader audioReader;

            // The per-entry reader is kept in audioReader because the same reader supplies both
            // the header check and the stream given to the player.
            String mime = mimeTypeOf(audioReader = new ResourceReader(SoundPlayer.soundData, currentSound));

            if (mime.equals("")) {
                return;
            }

            // Realizing and prefetching now moves decoding and resource allocation out of
            // playCurrent, so the first start has less delay.
            currentPlayer = Manager.createPlayer(audioReader.asStream(), mime);

            currentPlayer.realize();
            currentPlayer.prefetch();
        } catch (Exception e) {
            // On any failure the player is released and the field cleared, so playCurrent sees
            // null and tries to create the player again next time.
            releaseCurrentPlayer();
        }
    }

    /** Releases the sound file player used for sounds activated with playSound. */
    private static void releaseCurrentPlayer() {
        //Check if a player needs to be released
        if (currentPlayer == null) {
            return;
        }

        //Release player
        try {
            // Stop, deallocate and close each have their own try block, so a failure in one step
            // still lets the later steps run.
            currentPlayer.stop();
        } catch (Exception e) {
        }
        try {
            currentPlayer.deallocate();
        } catch (Exception e) {
        }
        try {
            currentPlayer.close();
        } catch (Exception e) {
        }
        // The field is cleared even if close threw, so the next createCurrentPlayer always builds
        // a fresh player.
        currentPlayer = null;

        System.gc();
    }

    /**
     * Starts playback of the sound file player used for sounds activated with playSound.
     */
    private static void playCurrent() {
        //Check if player needs to be recreated
        if (currentPlayer == null) {
            createCurrentPlayer();
        }

        // The second check covers creation failing or currentSound being -1. Playback is then
        // skipped without an error.
        if (currentPlayer == null) {
            return;
        }

        //Play the sound
        try {
            // This prefetch runs again because stopping may have released prefetched resources.
            // The rewind ensures each call starts the sound from the beginning.
            currentPlayer.prefetch();
        } catch (Exception e) {
        }
        try {
            currentPlayer.setMediaTime(0);
        } catch (Exception e) {
        }
        try {
            // A loop count of -1 repeats without end, and 1 plays the sound once.
            currentPlayer.setLoopCount(SoundPlayer.looping ? -1 : 1);
        } catch (Exception e) {
        }
        try {
            currentPlayer.start();
        } catch (Exception e) {
        }
    }

    /** Stops playback of the sound file player used for sounds activated with playSound. */
    private static void stopCurrent() {
        //Check if a player can be stopped
        if (currentPlayer == null) {
            return;
        }

        //Stop the player
        try {
            currentPlayer.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Selects a sound to be used for the next playSound call.
     * @param soundName The name of a sound file
     */
    public static final void setSound(String soundName) {
        //Check if a new sound needs to be selected
        int index;
        // The player is rebuilt only when the index changes, so replaying the same sound reuses
        // the prefetched player.
        if (currentSound != (index = indexOfSound(soundName))) {
            //Select the sound, creating or releasing the player if needed
            if (SoundPlayer.soundEnabled) {
                // While sound is disabled only the index is recorded. playCurrent creates the
                // player later, once sound is on.
                releaseCurrentPlayer();
            }
            currentSound = index;
            if (SoundPlayer.soundEnabled) {
                createCurrentPlayer();
            }
        }

        // Looping is reset on every selection. playSound sets it again after this call, so the
        // order of those two lines matters.
        SoundPlayer.looping = false;
    }

    /**
     * Selects and plays a sound.<br>
     * This method stops any sounds currently being played by the sound file player used
     * for sounds activated with this method.
     * @param soundName The name of a sound file
     * @param loop      Whether the sound should loop
     */
    public static final void playSound(String soundName, boolean loop) {
        //Stop the old sound
        if (SoundPlayer.soundEnabled) {
            // The old sound is stopped before setSound, which keeps the player alive when the same
            // sound is chosen again.
            stopCurrent();
        }

        setSound(soundName);
        // Looping is set after setSound because setSound resets it to false.
        SoundPlayer.looping = loop;

        //Play the sound
        if (SoundPlayer.soundEnabled) {
            playCurrent();
        }
    }

    /**
     * Stops the current sound.<br>
     * Additionally, the player is released if the sound was looping and sound is enabled.
     */
    public static final void stopSound() {
        //Stop the current sound, releasing the player of a looping sound
        if (SoundPlayer.looping) {
            // A looping sound also has its player released, so it will not resume on its own. A
            // one-shot sound keeps its prefetched player for reuse.
            if (SoundPlayer.soundEnabled) {
                stopCurrent();
                releaseCurrentPlayer();
            }
        } else {
            if (SoundPlayer.soundEnabled) {
                stopCurrent();
            }
        }

        // Clearing looping stops enableSound from restarting this sound later.
        SoundPlayer.looping = false;
    }

    /**
     * Disables sound and releases the player created for playSound.
     */
    public static final void disableSound() {
        // Only the playSound player is released here. The meter and devil players stay allocated
        // until their release methods are called.
        if (SoundPlayer.soundEnabled) {
            stopCurrent();
            releaseCurrentPlayer();
            SoundPlayer.soundEnabled = false;
        }
    }

    /** Enables sound playback and restarts the sound for playSound if it is looping. */
    public static final void enableSound() {
        if (!SoundPlayer.soundEnabled) {
            SoundPlayer.soundEnabled = true;
            // Only a looping sound is resumed, because a one-shot sound that was cut off by
            // disableSound is not replayed.
            if (SoundPlayer.looping) {
                playCurrent();
            }
        }
    }

    /** Prepares the sound file player for the {@code meter_down} sound. */
    public static final void loadMeterDown() {
        //Prepare as long as it doesn't already exist
        if (meterDownPlayer == null) {
            // Archive index 14 matches "meter_down" in soundNames. The two must be kept in step if
            // the archive order changes.
            ResourceReader audioReader = new ResourceReader(SoundPlayer.soundData, 14);

            //Create player
            String mime = mimeTypeOf(audioReader);

            try {
                // Unlike createCurrentPlayer, there is no check for an empty type here. A failing
                // createPlayer is absorbed, which leaves the field null.
                meterDownPlayer = Manager.createPlayer(audioReader.asStream(), mime);

                meterDownPlayer.realize();
                meterDownPlayer.prefetch();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts playback of the sound triggered by a decrease in Health meter length.
     * Note that {@code loadMeterDown} need not be called before this method.
     */
    public static final void playMeterDown() {
        // Loading is lazy, so a call without preloadSounds still works, as long as soundData has
        // been loaded.
        if (meterDownPlayer == null) {
            loadMeterDown();
        }

        if (meterDownPlayer == null) {
            return;
        }

        //Play the sound
        if (SoundPlayer.soundEnabled) {
            try {
                meterDownPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /** Releases the sound file player for the {@code meter_down} sound. */
    public static final void releaseMeterDown() {
        // Close runs inside a try block so that a call made while the field is null still reaches
        // the line that clears it.
        try {
            meterDownPlayer.close();
        } catch (Exception e) {
        }
        meterDownPlayer = null;
    }

    /** Prepares the sound file player for the {@code meter_empty} sound. */
    public static final void loadMeterEmpty() {
        //Prepare as long as it doesn't already exist
        if (meterEmptyPlayer == null) {
            // Archive index 16 matches "meter_empty" in soundNames.
            ResourceReader audioReader = new ResourceReader(SoundPlayer.soundData, 16);

            //Create player
            String mime = mimeTypeOf(audioReader);

            try {
                meterEmptyPlayer = Manager.createPlayer(audioReader.asStream(), mime);

                meterEmptyPlayer.realize();
                meterEmptyPlayer.prefetch();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts playback of the sound triggered by a Health meter that is empty.
     * Note that {@code loadMeterEmpty} need not be called before this method.
     */
    public static final void playMeterEmpty() {
        if (meterEmptyPlayer == null) {
            loadMeterEmpty();
        }

        if (meterEmptyPlayer == null) {
            return;
        }

        //Play the sound
        if (SoundPlayer.soundEnabled) {
            try {
                meterEmptyPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /** Releases the sound file player for the {@code meter_empty} sound. */
    public static final void releaseMeterEmpty() {
        try {
            meterEmptyPlayer.close();
        } catch (Exception e) {
        }
        meterEmptyPlayer = null;
    }

    /** Prepares the sound file player for the {@code devil_cheer} sound. */
    public static final void loadDevilCheer() {
        //Prepare as long as it doesn't already exist
        if (devilCheerPlayer == null) {
            // Archive index 11 matches "devil_cheer" in soundNames.
            ResourceReader audioReader = new ResourceReader(SoundPlayer.soundData, 11);

            //Create player
            String mime = mimeTypeOf(audioReader);

            try {
                devilCheerPlayer = Manager.createPlayer(audioReader.asStream(), mime);

                devilCheerPlayer.realize();
                devilCheerPlayer.prefetch();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts playback of the devil's cheer sound.
     * Note that {@code loadDevilCheer} need not be called before this method.
     */
    public static final void playDevilCheer() {
        if (devilCheerPlayer == null) {
            loadDevilCheer();
        }

        if (devilCheerPlayer == null) {
            return;
        }

        //Play the sound
        if (SoundPlayer.soundEnabled) {
            try {
                devilCheerPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /** Releases the sound file player for the {@code devil_cheer} sound. */
    public static final void releaseDevilCheer() {
        try {
            devilCheerPlayer.close();
        } catch (Exception e) {
        }
        devilCheerPlayer = null;
    }

    /** Prepares the sound file player for the {@code devil_snicker} sound. */
    public static final void loadDevilSnicker() {
        //Prepare as long as it doesn't already exist
        if (SoundPlayer.devilSnicker == null) {
            // Archive index 13 matches "devil_snicker" in soundNames.
            ResourceReader audioReader = new ResourceReader(SoundPlayer.soundData, 13);

            //Create player
            String mime = mimeTypeOf(audioReader);

            try {
                SoundPlayer.devilSnicker = Manager.createPlayer(audioReader.asStream(), mime);

                SoundPlayer.devilSnicker.realize();
                SoundPlayer.devilSnicker.prefetch();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts playback of the devil's snicker sound.
     * Note that {@code loadDevilSnicker} need not be called before this method.
     */
    public static final void playDevilSnicker() {
        if (SoundPlayer.devilSnicker == null) {
            loadDevilSnicker();
        }

        if (SoundPlayer.devilSnicker == null) {
            return;
        }

        //Play the sound
        if (SoundPlayer.soundEnabled) {
            try {
                SoundPlayer.devilSnicker.start();
            } catch (Exception e) {
            }
        }
    }

    /** Releases the sound file player for the {@code devil_snicker} sound. */
    public static final void releaseDevilSnicker() {
        try {
            SoundPlayer.devilSnicker.close();
        } catch (Exception e) {
        }
        SoundPlayer.devilSnicker = null;
    }

    /** Prepares the sound file objects. */
    public static final void preloadSounds() {
        // Nothing is preloaded while sound is disabled. The play methods then load their players
        // on first use.
        if (SoundPlayer.soundEnabled) {
            if (soundData == null) {
                loadSoundData();
            }
            loadMeterDown();
            loadDevilCheer();
            loadDevilSnicker();
            loadMeterEmpty();
        }
    }

    /** Releases the sound file objects. */
    public static final void releaseSounds() {
        // While sound is disabled the dedicated players are kept, because this method only
        // releases them when sound is enabled.
        if (SoundPlayer.soundEnabled) {
            releaseMeterDown();
            releaseDevilCheer();
            releaseDevilSnicker();
            releaseMeterEmpty();
        }
    }
}
