/**
 * Represents one instruction in the script bytecode.
 *
 * The opcode determines what the scene should do next:
 *
 * 0 = Show a dialog line (channel, text)
 *
 * 1 = Show a choice menu (ids, altIds, channel, text)
 *
 * 2 = Set a story flag
 *
 * 3 = Show a title, a visual effect or play a sound,
 *     optionally followed by a text
 *
 * 4 = Scroll the background
 *
 * The operands are stored in the public fields
 * below; each opcode uses only some of them.
 */
public final class ScriptCommand {

    /**
     * The instruction type.
     */
    public byte    opcode;

    /**
     * Byte position in the bytecode stream where this instruction
     * was found.
     */
    public short   position;

    /**
     * The two id lists of a choice menu (opcode 1 only);
     * null when a list is empty.
     */
    public short[] ids;
    public short[] altIds;

    /**
     * Text to display
     */
    public String  text;

    /**
     * Channel taken from the flag byte (opcodes 0 and 1).
     */
    public byte    channel;

    /**
     * Set when the count of the second id list is negative
     * (opcode 1 only).
     */
    public boolean reverse;

    /**
     * The (shared) dialog reader.
     */
    private ResourceReader reader;

    /**
     * The scene.
     */
    private Game          scene;

    /**
     * For opcode 0: set once the next header has been read
     * after half of the text was shown.
     */
    private boolean waitDone;

    /**
     * Duration for timed actions
     */
    private short duration;

    /**
     * End time of the wait for opcode 3
     */
    private long    deadline;

    /**
     * Offset in the stream right after the operands.
     */
    private short   skipOffset;

    /**
     * Offset of the next instruction, read from the header.
     */
    private short   nextOffset;

    /**
     * Encoded integer argument (interpretation depends on opcode).
     * 0 means no argument at all.
     */
    private int     argument;

    /**
     * Reads the slot index from bits 5 to 7 of the flag byte.
     *
     * The returned value already has 1 subtracted:
     * -1 means that no slot is used.
     */
    public static final byte readSlotIndex(ResourceReader r) {
        // Bits 5 to 7 give 0..7, so the result ranges from -1 to 6; a stored 0 becomes -1, meaning
        // no slot.
        return (byte) (((r.readByte() >> 5) & 0x7) - 1);
    }

    /**
     * Create a script instruction at the given position in the stream.
     *
     * @param p_opcode  the opcode
     * @param p_reader  the shared dialog reader
     * @param p_position   the position in the stream
     * @param p_scene   the scene
     */
    public ScriptCommand(byte p_opcode, ResourceReader p_reader,
        short p_position, Game p_scene) {

        // Store data
        opcode    = p_opcode;
        position = p_position;
        reader   = p_reader;
        scene    = p_scene;
        // Moves the shared reader to this instruction so the operand parsing below starts at its
        // first byte.
        reader.seek(position);

        // Read more to inspect the data details
        switch (opcode) {
        case 0:  // Element "text" = dialog line

            // Read info from the stream
            channel = (byte) ((reader.readByte() & 0x1f) - 1);
            // The flag byte was already consumed, so the text follows directly; skipOffset then
            // marks the byte after the text.
            text   = reader.readText();
            skipOffset   = (short) reader.position();
            break;
        case 1:  // Element "s1" = menu

            // Read info from the stream
            channel = (byte) ((reader.readByte() & 0x1f) - 1);
            text   = reader.readText();

            // A count of zero or less leaves ids null, so callers must check for null before use.
            byte length = reader.readByte();
            if (length > 0) {
                ids = new short[length];
                for (int i = 0; i < length; i++) {
                    ids[i] = reader.readShort();
                }
            } else {
                ids = null;
            }

            // Fetch the second array; a negative
            // count sets the reverse flag
            length  = reader.readByte();
            // A negative count only sets reverse and reads no ids; altIds stays null in that case.
            reverse = length < 0;
            if (length > 0) {
                altIds = new short[length];
                for (int i = 0; i < length; i++) {
                    altIds[i] = reader.readShort();
                }
            } else {
                altIds = null;
            }

            // Remember the current position again,
            // so we can continue from here when
            // the player has opted
            skipOffset = (short) reader.position();
            break;
        default:
            break;
        }
    }

    /**
     * Carry out the action associated with this script instruction.
     *
     * Called first when the scene enters this instruction.
     *
     * @return  the result of advancing the scene to the next
     *          instruction; false while this instruction waits.
     */
    public final boolean run() {

        // Reset the reader to the start of this instruction.
        // Note that this step is necessary here: since several
        // scripts share the same reader, we cannot assume it
        // has advanced to the correct place in the meantime.
        reader.seek(position);

        // Perform action based on the opcode
        boolean result;
        switch (opcode) {
        case 0:  // Element "text"

            // Get the slot index
            byte slotIndex;
            // Reading the flag byte here also moves past it, so the reader stands at the start of
            // the text.
            if ((slotIndex = ScriptCommand.readSlotIndex(reader)) != -1) {

                // Pick the slot of this line
                SaveSlot slot = scene.actors[slotIndex];
                // The slot's animation is started first; a present slot becomes the active
                // actor.
                slot.sendCommand(channel, 4000);
                if (slot.present) {
                    scene.selectActor(slot);
                    if (channel == 1) {
                        scene.playDevilGrumble = true;
                    } else if (channel == 2) {
                        scene.playDevilCheer = true;
                    } else if (channel == 3) {
                        scene.playDevilSnicker = true;
                    }
                } else {
                    // The slot is not active;
                    // check if it's different from the current slot
                    if (slot != scene.leadActor) {
                        scene.secondaryActor = slot;
                    }
                }
                // Remember the slot of this line
                scene.focusActor = slot;

                // Check if this is an expressive slot, where
                // the text starts with +
                slot.flip = false;
                // The text was read in the constructor; an empty string here would throw, so the
                // script must hold at least one character.
                if (text.charAt(0) == '+') {
                    // We are supposed to leave out the +
                    // and flip the slot
                    slot.flip = true;
                    // If that was all there is, we must move on
                    if (text.length() == 1) {
                        // A lone "+" shows nothing; the line is skipped by reading the header
                        // after the text and advancing at once.
                        reader.seek(skipOffset);
                        readHeader();
                        storeArgument();
                        return scene.handleChoice(nextOffset);
                    }
                    text = text.substring(1);
                } else if (text.charAt(0) == '|') {
                    // A text starting with '|' is replaced by one of its variants, picked anew on
                    // every run.
                    text = pickVariant(text);
                }
            } else {

               // With no slot the scene falls back to slot 0, forgets the previous slot and moves
               // straight to the next instruction.
               scene.leadActor = scene.actors[0];
               scene.secondaryActor = null;
               scene.refresh();
               reader.seek(skipOffset);
               readHeader();
               storeArgument();
               return scene.handleChoice(nextOffset);

            }

            // Show the text in the dialog
            scene.mainLabel.setText(text);
            // The dialog waits here; handleKey advances once the bubble is tapped.
            result = false;
            break;
        case 1:  // Element "s1" = menu

            // Jump to the stored position, if any
            if (scene.lastChoiceId != -1) {
               // The option chosen earlier is removed, with its altIds, before the menu is shown
               // again.
               scene.removeChoiceTree(scene.lastChoiceId);
            }

            // Draw the menu again
            if (position != -1) {
                scene.addChoice(this);
            }
            scene.rebuildChoiceList();

            result = false;
            break;
        case 2:  // Set a story flag

           // Read the flag number (with the trigger bit)
           // and its value
           byte op;
           boolean trigger = false;

           int no = reader.readByte();
           op = reader.readByte();
           // Bit 0 of the first byte is the trigger bit; the other bits hold the flag number, e.g.
           // 0x0B gives flag 5 with trigger set.
           trigger = (no & 1) == 1;
           // Arithmetic shift: a byte of 0x80 or more is negative and gives a negative flag
           // number.
           no = no >> 1;
           GameState.instance.setFlag(no, op, trigger);

           // The header follows the two flag bytes directly, so no seek is needed.
           readHeader();
           storeArgument();

           // Advance to the next instruction
           return scene.handleChoice(nextOffset);

        case 3:  // Title, visual effect or sound

           // Determine the parameters for the element
           String name = reader.readText();
           String detail = reader.readText();
           String speaker = reader.readText();
           text = reader.readText();

           duration = reader.readShort();
           // skipOffset is set after the duration so the header is read from there later on.
           skipOffset = (short) reader.position();

           // A duration of -1 shows a title
           if (duration == -1) {

              // The title is name, or else detail;
              // when both are given, detail holds the color
              String imageName = null;
              // 0x646464 is the color used when no color text is given.
              int clr = 0x646464;

              if (!name.equals("")) {

                  imageName = name;
                  if (!detail.equals("")) {
                      // detail is read as a color only when name is also given; on its own, detail is the
                      // title.
                      clr = GameState.parseRgb(detail, 0);
                  }
              } else {
                  if (!detail.equals("")) {
                      imageName = detail;
                  }
              }

              if (imageName != null) {
                 scene.setImageName(imageName, clr);
              }
           } else {

              SaveSlot slot = scene.secondaryActor;
              // Left effects and rain use the current slot
              if (detail.equals("lefteffect") || name.equals("rain")) {
                  // These effects use the current slot, and clearing detail keeps its name from being
                  // played as a sound.
                  slot = scene.leadActor;
                  detail = "";
              }

              if (slot == null) {
                  // Falls back to slot 1 when no previous slot is known.
                  slot = scene.actors[1];
              }

              if (slot != null) {
                 slot.hidden = true;
              }

              if (name.equals("headseton")) {
                 scene.showWarning = true;
                 // Headset names only switch a state, so name is cleared to skip the visual effect
                 // below.
                 name = "";   // No visual effect for this
              } else if (name.equals("headsetoff")) {
                 scene.showWarning = false;
                 scene.warnImage = null;
                 name = "";   // No visual effect for this
              }

              if (!name.equals("")) {

                 // Take the color and size from the slot
                 int color = slot.tint;
                 // slot may still be null here if actors[1] is null, since the test above only
                 // guards slot.hidden.
                 int pWidth = slot.width;
                 int pHeight = slot.height;

                 // Go for it:
                 scene.popup = null;
                 scene.popup = new Popup(name, pWidth, pHeight, color);

              }
              if (!detail.equals("")) {
                 SoundPlayer.playSound(detail, false);
              }
           }

           // Determine the next command
           reader.seek(skipOffset);
           readHeader();
           storeArgument();

           // When there is no text,
           // we can immediately continue to the next instruction
           if (text.equals("") && (duration <= 0)) {
              result = scene.handleChoice(nextOffset);
           } else {
              // Display the text in the color of the named slot
              if (!speaker.equals("")) {
                // Determine the color via the saveslots.
                SaveSlot thisSlot = GameState.instance.findLastSlot(speaker);
                if (thisSlot != null) {
                    scene.mainLabel.textColor = thisSlot.tint;
                } else {
                    // When the named slot is unknown, the text is shown in white, as when no slot
                    // is named.
                    scene.mainLabel.textColor = 0x00ffffff;
                }
              } else {
                 scene.mainLabel.textColor = 0x00ffffff;
              }

              scene.mainLabel.setText(text);
              result = false;
            }
            break;
        case 4:  // Scroll

           // Fetch the data
           int iFromY = reader.readShort();
           int iToY   = reader.readShort();
           int iFromX = reader.readShort();
           int iToX   = reader.readShort();
           duration   = reader.readShort();

           // Number of steps
           int steps = (duration * GameState.instance.fps) / 60;
           // Use at least 3 steps
           if (steps < 3) {
              steps = 3;
           }
           scene.scrollFrames = steps;

           // Start, end and step of the scroll
           scene.scrollX = (iFromX / 4) << 10;
           scene.targetScrollX = (iToX / 4) << 10;
           scene.scrollStepX = (scene.targetScrollX - scene.scrollX) / steps;
           // The vertical scroll applies only when both x values are 0; Y is measured from 64,
           // e.g. a Y of 0 gives 16 << 10.
           if (scene.scrollX == 0 && scene.targetScrollX == 0) {
               scene.scrollY = ((64 - iFromY) / 4) << 10;
               scene.targetScrollY = ((64 - iToY) / 4) << 10;
               scene.scrollStepY = (scene.targetScrollY - scene.scrollY) / steps;
           } else {
                // Any horizontal scroll resets the vertical values to 0, so the two never run
                // together.
                scene.scrollStepY = scene.targetScrollY = scene.scrollY = 0;

           }

           readHeader();
           storeArgument();

           // Advance to the next instruction
           return scene.handleChoice(nextOffset);

        default:
            result = false;
        }

        return result;
    }

    /**
     * Pick one of the texts separated by '|' at random.
     */
    private static String pickVariant(String string) {

        if (string.length() < 1 || string.charAt(0) != '|') {
            return string;
        }
        int length = string.length();
        int end = 0, count = 1, start = 1;
        // Counts the '|' separators after the first one; count ends as the number of variants, e.g.
        // "|a|b|c" gives 3.
        while (start < length && (end = string.indexOf('|', start)) >= 0) {
            start = end + 1;
            count++;
        }
        // Now we know how big it is, choose something.
        end = 0;
        // Picks a variant number from 1 to count, assuming randomRange includes both ends.
        count = GameState.randomRange(1, count);
        start = 1;
        while (start < length) {
            if ((end = string.indexOf('|', start)) < 0) {
                // The last variant has no closing '|', so it runs to the end of the string.
                end = length;
            }
            if (count <= 1)
                break;
            start = end + 1;
            count -= 1;
        }
        // start is the start of the chosen variant and end its end, e.g. variant 2 of "|a|b|c" gives
        // "b".
        return string.substring(start, end);

    }

    /**
     * Process the key event for this instruction.
     *
     * @param key the raw key code of the event
     * @param action the action code of the event
     * @return the result of advancing the scene to the next
     *         instruction; false in all other cases.
     */
    public final boolean handleKey(int key, int action) {

        // Process the interaction based on the opcode
        switch (opcode) {
        case 0: // Element "text" = dialog

            // Once half of the text is shown, read the next
            // header and store its argument (only once)
            int p = scene.mainLabel.progress();
            // At 50% shown, the next header is read once so its argument reaches the next slot
            // before the tap.
            if (!waitDone && (p >= 50)) {
                reader.seek(skipOffset);
                readHeader();
                storeArgument();
                waitDone = true;
            }

            // What if the user taps on the dialog bubble?
            // Then advance to the next instruction.
            if (scene.mainLabel.handleKey(key, action)) {

                // Read the skip data
                reader.seek(skipOffset);
                // On this path the argument is not stored again; it was stored at 50% if the tap
                // came after that point.
                readHeader();

                // Advance to the next instruction
                return scene.handleChoice(nextOffset);
            }

            if (scene.focusActor != null) {
            }

            break;

        case 1: // Element "s1" = existing menu
            ScriptCommand option;

            // The option selected before the event
            option = (ScriptCommand) scene.menuLabel.getSelected();

            // Ask the menu whether it was hit
            boolean hit = scene.menuLabel.handleKey(key, action);

            // The option selected after the event
            ScriptCommand chose = (ScriptCommand) scene.menuLabel.getSelected();

            if (hit) {

                // Store the chosen option's position in the stream,
                // so we can get back to this menu when we are done
                scene.lastChoiceId = chose.position;

                // Check the branches of the chosen option
                reader.seek(chose.skipOffset);
                // The byte after the option's operands is the number of branches; each branch is a
                // header followed by conditions.
                byte branchCount = reader.readByte();
                for (int i = 0; i < branchCount; i++) {

                    // Read the target of this branch and
                    // remember where its conditions start
                    readHeader();
                    // The conditions start after the header, which may span 2 or 6 bytes depending
                    // on whether an argument is present.
                    short conditionsStart = (short) reader.position();

                    // Check the conditions against the slot
                    // of the target
                    SaveSlot slot = scene.actorAt(nextOffset);
                    // actorAt may use the shared reader, so the reader seeks back to the conditions
                    // before checking them.
                    reader.seek(conditionsStart);
                    if (checkConditions(slot)) {
                        storeArgument();

                        // Now continue with that specific line
                        if (scene.handleChoice(nextOffset))
                            return true;

                        // Only the first branch whose conditions pass is tried; if advancing
                        // fails, the search stops.
                        break;
                    }
                }
            }

            // The selection has moved
            if (chose != option) {
                // When the highlighted option changes, its channel is queued on slot 0.
                scene.actors[0].select(chose.channel, -1);
            }
            break;

        case 3:

            long time = GameState.now();

            if (deadline == 0) {
                // The deadline starts at the first key event, not when run shows the text.
                deadline = time + duration;
            }

            // Wait for the tap or, without text, the end of the show
            if ((text.equals("") && time >= deadline) || scene.mainLabel.handleKey(key, action)) {

                // Read the skip data
                reader.seek(skipOffset);
                readHeader();

                // Advance to the next instruction
                return scene.handleChoice(nextOffset);
            }
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * Store the script's argument in the slot
     * of the next instruction.
     */
    private void storeArgument() {

        // Get the value to store
        int v;
        // A zero argument means none; in this encoding, an argument whose value is 0 is never
        // stored.
        if ((v = this.argument) == 0)
            return;

        // Determine the SaveSlot
        SaveSlot slot = scene.actorAt(nextOffset);
        if (slot != null) {

            // Store the 4 bytes of the argument in the slot
            for (byte i = 0; i < 4; i++) {
                // Stored low byte first into args 0 to 3, e.g. 0x01020304 gives 04, 03, 02, 01.
                slot.setArg(i, (byte) (v & 0xff));
                v >>= 8;
             }
         }
    }

    /**
     * Check a series of conditions for the given SaveSlot.
     * A negative valueIndex tests a story flag instead
     * of a value of the slot.
     *
     * @param slot  the SaveSlot
     * @return true  when all the conditions are met
     *         false in all other cases.
     */
    private boolean checkConditions(SaveSlot slot) {

        // Look up the conditions
        boolean result = true;
        byte count = reader.readByte();
        for (byte i = 0; i < count; i++) {
            byte valueIndex = reader.readByte();
            byte lowOrType  = reader.readByte();
            byte highOrIndex  = reader.readByte();

            // Every condition that fails makes the whole test fail
            if (valueIndex < 0) {

                if (!GameState.instance.getFlag(lowOrType, highOrIndex)) {
                    result = false;
                }

            } else if ((slot.slotData[valueIndex] < lowOrType) || (slot.slotData[valueIndex] > highOrIndex)) {
                // The loop keeps going after a failure so every condition's three bytes are read.
                result = false;
            }
        }

        return result;
    }

   /**
    * Read the offset of the next instruction; a high byte
    * of 254 means that an argument comes first.
    */
   private void readHeader() {

      nextOffset = reader.readShort();

      int highByte = ((nextOffset >> 8) & 0xff);
      // A high byte of 254 marks an argument; its low byte and the next 3 bytes form it, then the
      // real offset follows.
      if (highByte == 254) {
        // The low byte and three more bytes form the argument
        argument = nextOffset & 0xff;

        for (int ii = 8; ii < 32; ii += 8) {

            // The added bytes fill bits 8 to 31, little-endian, matching readShort.
            argument |= (reader.readByte() & 0xff) << ii;
        }
        nextOffset = reader.readShort();
      } else {
          argument = 0;
      }
   }

}
