// Stand-in game data: writes every file in src/main/resources (placeholder art, short MIDI cues and a short
// stand-in story), in the layouts that ResourceReader, Game, ScriptCommand, Dialog, SaveSlot, SoundPlayer and
// Settings read. Run from the project root: java tools/MakeData.java
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakeData {
    static final String OUT = "src/main/resources/";

    static class B extends ByteArrayOutputStream {
        B b(int... v) { for (int x : v) write(x); return this; }
        B s(int v) { return b(v, v >> 8); }                     // LE 16 bit
        B be(int v) { return b(v >>> 24, v >>> 16, v >>> 8, v); }
        B a(byte[] x) { write(x, 0, x.length); return this; }
        B a(String x) { return a(x.getBytes()); }
    }

    /** Text in readText's literal form: 0x01 c per character, 0 at the end. */
    static byte[] T(String s) {
        B o = new B();
        for (char c : s.toCharArray()) o.b(1, c);
        return o.b(0).toByteArray();
    }

    /** Archive: fence-post LE u16 offset table (N+1 entries), then the sections. */
    static byte[] arch(List<byte[]> secs) {
        B o = new B();
        int off = 2 * (secs.size() + 1);
        for (byte[] s : secs) { o.s(off); off += s.length; }
        o.s(off);
        if (off > 0xFFFF) throw new RuntimeException("archive too big");
        for (byte[] s : secs) o.a(s);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- PNG (8-bit indexed, PLTE right after IHDR)
    static class Img {
        int w, h; byte[] p; List<Integer> pal = new ArrayList<>();
        Img(int w, int h, int bg) { this.w = w; this.h = h; p = new byte[w * h]; fill(0, 0, w, h, bg); }
        int ix(int argb) { int i = pal.indexOf(argb); if (i < 0) { i = pal.size(); pal.add(argb); } return i; }
        Img fill(int x, int y, int fw, int fh, int c) {
            byte i = (byte) ix(c);
            for (int yy = Math.max(0, y); yy < Math.min(h, y + fh); yy++)
                for (int xx = Math.max(0, x); xx < Math.min(w, x + fw); xx++) p[yy * w + xx] = i;
            return this;
        }
        /** Filled box with a 1-pixel outline. */
        Img box(int x, int y, int bw, int bh, int c, int line) {
            fill(x, y, bw, bh, line);
            return fill(x + 1, y + 1, bw - 2, bh - 2, c);
        }
        byte[] png() {
            try {
                B o = new B().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
                chunk(o, "IHDR", new B().be(w).be(h).b(8, 3, 0, 0, 0).toByteArray());
                B pl = new B(), tr = new B();
                boolean alpha = false;
                for (int c : pal) { pl.b(c >> 16, c >> 8, c); tr.b(c >>> 24); alpha |= (c >>> 24) != 255; }
                chunk(o, "PLTE", pl.toByteArray());
                if (alpha) chunk(o, "tRNS", tr.toByteArray());
                B raw = new B();
                for (int y = 0; y < h; y++) { raw.b(0); raw.write(p, y * w, w); }
                B z = new B();
                try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
                chunk(o, "IDAT", z.toByteArray());
                chunk(o, "IEND", new byte[0]);
                return o.toByteArray();
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        static void chunk(B o, String type, byte[] d) {
            CRC32 c = new CRC32();
            c.update(type.getBytes()); c.update(d);
            o.be(d.length).a(type).a(d).be((int) c.getValue());
        }
    }

    static final int CLEAR = 0, BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    /** A flat box of size w x h in colour c with a dark outline. */
    static byte[] flat(int w, int h, int c) { return new Img(w, h, c).box(0, 0, w, h, c, 0xFF202020).png(); }

    /** n frames of w x h, stacked vertically (v) or side by side, each a box of its own shade of c. */
    static byte[] strip(int w, int h, int n, boolean v, int c) {
        Img m = new Img(v ? w : w * n, v ? h * n : h, CLEAR);
        for (int k = 0; k < n; k++) {
            int s = 0xFF000000;
            for (int sh = 0; sh < 24; sh += 8) s |= (c >> sh & 255) * (8 - k) / 8 << sh;
            m.box(v ? 0 : k * w, v ? k * h : 0, w, h, s, 0xFF202020);
            m.fill(v ? 2 : k * w + 2, v ? k * h + 2 : 2, 2 + 2 * k, 2, WHITE);  // frame number as a bar length
        }
        return m.png();
    }

    /** A stick figure of 48x96 on a clear ground, in the character's colour. */
    static byte[] person(int c) {
        return new Img(48, 96, CLEAR).box(14, 2, 20, 20, c, BLACK).box(8, 24, 32, 44, c, BLACK)
                .box(10, 68, 12, 26, c, BLACK).box(26, 68, 12, 26, c, BLACK).png();
    }

    /** A 240x200 background: sky, ground and a few blocks. */
    static byte[] scenery(int sky, int ground, int thing) {
        Img m = new Img(240, 200, sky).fill(0, 140, 240, 60, ground);
        for (int i = 0; i < 3; i++) m.box(20 + 80 * i, 70 + 15 * i, 40, 70 - 15 * i, thing, BLACK);
        return m.png();
    }

    // ---------------------------------------------------------------- MIDI (format 0, one track)
    static byte[] midi(int... notes) {
        B t = new B().b(0, 0xC0, 0);
        for (int n : notes) t.b(0, 0x90, n, 100).b(0x30, 0x80, n, 64);
        byte[] tr = t.b(0, 0xFF, 0x2F, 0).toByteArray();
        return new B().a("MThd").be(6).b(0, 0, 0, 1, 0, 96).a("MTrk").be(tr.length).a(tr).toByteArray();
    }

    // ---------------------------------------------------------------- Scene<N>.dia assembler
    /** A scene file. Commands are laid out grouped by opcode; a String names another command. */
    static class Sc {
        B head = new B();
        List<Object[]> cmds = new ArrayList<>();
        String[] entries = {};
        Object[] actions = {};     // flag, label, ...

        /** actors: name, pic, opts, ... (the two bytes SaveSlot.load reads after the name; opts 1 = usesPercent). */
        Sc(String title, String desc, Object... actors) {
            head.a(T(title)).a(T(desc)).b(actors.length / 3);
            for (int i = 0; i < actors.length; i += 3) head.a(T((String) actors[i])).b((Integer) actors[i + 1], (Integer) actors[i + 2]);
        }
        Sc c(int op, String name, Object... parts) { cmds.add(new Object[] {op, name, parts}); return this; }
        /** op 0: actor index (-1 = none), channel, text, next. */
        Sc line(String n, int actor, int ch, String text, Object next) {
            return c(0, n, new byte[] {(byte) ((actor + 1) << 5 | ch + 1)}, T(text), next);
        }
        /** op 1: an option with no id lists; branches from br(). */
        Sc opt(String n, int ch, String text, Object[]... branches) {
            List<Object> l = new ArrayList<>(List.of(new byte[] {(byte) (ch + 1)}, T(text), new byte[] {0, 0, (byte) branches.length}));
            for (Object[] b : branches) l.addAll(List.of(b));
            return c(1, n, l.toArray());
        }
        /** op 2: flag type (0 primary, 1 secondary), index, value. */
        Sc flag(String n, int type, int idx, boolean v, Object next) {
            return c(2, n, new byte[] {(byte) (type << 1 | (v ? 1 : 0)), (byte) idx}, next);
        }
        Sc op3(String n, String s, String s1, String s2, String text, int dur, Object next) {
            return c(3, n, T(s), T(s1), T(s2), T(text), dur, next);
        }
        Sc scroll(String n, int fy, int ty, int fx, int tx, int dur, Object next) { return c(4, n, fy, ty, fx, tx, dur, next); }

        static int size(Object p) { return p instanceof byte[] ? ((byte[]) p).length : p instanceof Object[] ? 7 : 2; }

        byte[] build() {
            cmds.sort((x, y) -> (Integer) x[0] - (Integer) y[0]);
            Map<String, Integer> pos = new HashMap<>();
            int p = head.size() + 1 + 2 * entries.length + 1 + 3 * actions.length / 2 + 8;
            int[] lim = new int[5];
            for (Object[] c : cmds) {
                pos.put((String) c[1], p);
                for (Object x : (Object[]) c[2]) p += size(x);
            }
            for (int k = 1; k < 5; k++) {             // L_k = first position of an opcode >= k
                lim[k] = p;
                for (Object[] c : cmds) if ((Integer) c[0] >= k) { lim[k] = pos.get(c[1]); break; }
            }
            if (p > 0x7FFF) throw new RuntimeException("scene too big");
            B o = new B().a(head.toByteArray()).b(entries.length);
            for (String e : entries) o.s(pos.get(e));
            o.b(actions.length / 2);
            for (int i = 0; i < actions.length; i += 2) o.b((Integer) actions[i]).s(pos.get(actions[i + 1]));
            for (int k = 1; k < 5; k++) o.s(lim[k]);
            for (Object[] c : cmds)
                for (Object x : (Object[]) c[2]) {
                    if (x instanceof byte[]) o.a((byte[]) x);
                    else if (x instanceof Object[]) {      // header with argument: a0 FE a1 a2 a3 next
                        int a = (Integer) ((Object[]) x)[0];
                        o.b(a, 0xFE, a >> 8, a >> 16, a >> 24).s(ref(pos, ((Object[]) x)[1]));
                    } else o.s(ref(pos, x));
                }
            return o.toByteArray();
        }
        static int ref(Map<String, Integer> pos, Object x) { return x instanceof String ? pos.get(x) : (Integer) x; }
    }

    /**
     * A branch: next, then conditions (flag, v1, v2)... When love != 0 the header carries an argument whose low byte
     * (SaveSlot.setArg adds each byte to slotData[0..3]) adds love to slotData[0] of the next line's actor.
     */
    static Object[] br(Object next, int love, int... conds) {
        B c = new B().b(conds.length / 3);
        for (int x : conds) c.b(x);
        return new Object[] {love != 0 ? new Object[] {love & 0xFF, next} : next, c.toByteArray()};
    }

    static final int DANNY = 0, DEVIL = 1, SHANA = 2, LEANNE = 3;
    static final String[] NAME = {"Danny", "Devil", "Shana", "Leanne"};

    /**
     * A plain scene: Danny (actor 0) and one partner (actor 1). The background is set, two lines are
     * spoken (Danny, partner) and a menu offers a good and a bad choice, each answered by a Danny line and
     * a reply. t = line, line, good option, Danny, reply, bad option, Danny, reply. The good choice leads
     * to the result screen; the bad one costs love and ends the game (over) or goes back to the menu.
     * Once Danny's love is down to -70, the partner's low-meter line (action 120, whose flag is set as the
     * scene starts) ends the game.
     */
    static Sc simple(String title, String desc, int who, String bg, String tint, boolean over, String... t) {
        Sc s = new Sc(title, desc, "Danny", DANNY, 0, NAME[who], who, who == DEVIL ? 1 : 0);
        s.entries = new String[] {"GOOD", "BAD", "BG"};
        s.actions = new Object[] {120, "LOW"};
        int ch = who == DEVIL ? 3 : 0;   // the Devil's lines: 3 = snicker, 2 = cheer
        return s.op3("BG", bg, tint, "", "", -1, "LOWF").flag("LOWF", 0, 120, true, "L0")
                .line("L0", 0, 0, t[0], "L1").line("L1", 1, ch, t[1], -1)
                .opt("GOOD", 0, t[2], br("GD", 0)).line("GD", 0, 0, t[3], "GR").line("GR", 1, ch > 0 ? 2 : 0, t[4], -2)
                .opt("BAD", 0, t[5], br("BD", -10)).line("BD", 0, 0, t[6], "BR").line("BR", 1, ch, t[7], over ? -3 : -1)
                .line("LOW", 1, ch, "That's it, Danny. I've had enough of you!", -3);
    }

    public static void main(String[] a) throws Exception {
        Files.createDirectories(Path.of(OUT));

        // ------------------------------------------------ scenes and the level table (pic 17)
        List<Sc> sc = new ArrayList<>();
        // Level 1 uses every opcode: a background and a kiss effect with its sound (op 3), a fade in from black and
        // one towards white (op 4), lines by all three speakers (op 0), a menu (op 1) whose options set a flag (op 2),
        // test conditions, change the love meter, and lead to the next level (-2) or to game over (-3), as does the
        // Devil's low-meter line (action 120) once the meter is empty.
        Sc s = new Sc("First Date", "Danny meets Shana in the park. Keep her happy!",
                "Danny", DANNY, 0, "Shana", SHANA, 0, "Devil", DEVIL, 1);
        s.entries = new String[] {"ICE", "HAND", "LEAVE", "BG"};
        s.actions = new Object[] {120, "LOW"};
        s.op3("BG", "park", "", "", "", -1, "LOWF").flag("LOWF", 0, 120, true, "FADE").scroll("FADE", 0, 0, 64, 0, 60, "L1")
         .line("L1", 0, 0, "Shana! You made it.", "L2")
         .line("L2", 1, 0, "Hi, Danny. Nice day for the park.", "L3")
         .line("L3", 2, 3, "+Psst! Leanne is in the park too. Keep them apart!", -1)
         .opt("ICE", 0, "Buy her an ice cream", br("ID", 5))
         .line("ID", 0, 0, "Two ice creams, please!", "IF").flag("IF", 0, 1, true, "IS")
         .line("IS", 1, 0, "|Mmm, thank you!|Yum. Thanks, Danny!", -1)
         .opt("HAND", 0, "Hold her hand", br("HD", 0, -1, 0, 1, 0, 5, 127), br("HN", -10))
         .line("HD", 0, 0, "May I?", "FLASH").scroll("FLASH", 64, 16, 0, 0, 60, "KISS")
         .op3("KISS", "hearts", "kiss", "Shana", "Shana gives Danny a kiss.", 0, -2)
         .line("HN", 0, 0, "+Can I hold your hand?", "HR").line("HR", 1, 0, "Not so fast, Danny.", "HAND")
         .opt("LEAVE", 0, "Go and look for Leanne", br("LV", 0))
         .line("LV", 0, 0, "I'll be right back...", "LR").line("LR", 1, 0, "Don't bother coming back!", -3)
         .line("LOW", 2, 3, "Ha! Shana has had enough of you, Danny.", -3);
        sc.add(s);
        sc.add(simple("The Other Date", "Danny has coffee with Leanne.", LEANNE, "cafe", "", true,
                "Leanne, you look great.", "Thanks! Where were you all afternoon?",
                "Say you were at work", "I was at work all day.", "Poor you. The coffee is on me.",
                "Say you were in the park", "+I was in the park.", "With whom? Goodbye, Danny."));
        // Level 3 follows the Cover Up game: its action 127 runs once if Danny won it.
        s = simple("Close Call", "Shana wants lunch right next to Leanne's office.", SHANA, "cafe", "", true,
                "Let's eat somewhere else.", "Why? I like it here.",
                "Say the food is better across town", "The food is better across town.", "Fine, let's go.",
                "Say nothing", "+...", "Isn't that Leanne waving at you?");
        s.actions = new Object[] {127, "BONUS", 120, "LOW"};
        sc.add(s.line("BONUS", 1, 0, "You look happy today, Danny!", "L0"));
        sc.add(simple("Dinner for Two", "Leanne cooks dinner for Danny.", LEANNE, "home", "", true,
                "Something smells good!", "My special pasta. Do you like it?",
                "Say it is the best you ever had", "Best pasta ever!", "Aw, Danny!",
                "Say Shana makes better pasta", "+Shana makes it better.", "Who is Shana?"));
        sc.add(simple("Movie Night", "Danny and Shana watch a film.", SHANA, "home", "60,60,100", false,
                "Popcorn?", "Yes, please. Your phone keeps ringing, Danny.",
                "Switch the phone off", "There. No more calls.", "Good. Now sit down.",
                "Answer the phone", "+Hello? Oh, hi... I can't talk now.", "Who was that?"));
        sc.add(simple("The Phone Call", "Leanne calls Danny late at night.", LEANNE, "home", "60,60,100", false,
                "Hello?", "Danny, I tried to call you all evening!",
                "Say the phone was broken", "My phone was broken.", "Oh. Good night then, Danny.",
                "Say you were with a friend", "+I was with a friend.", "Which friend?"));
        sc.add(simple("Double Booked", "Danny has two dates in the same park.", DEVIL, "park", "", true,
                "Shana at six, Leanne at seven. What now?", "+Ha! Run between them, Danny.",
                "Run between them", "Here I go!", "That's my boy!",
                "Tell them both the truth", "I'll tell them the truth.", "Ha! That is no fun at all."));
        sc.add(simple("The Party", "Shana takes Danny to a party.", SHANA, "home", "", false,
                "Who do you know here?", "Everyone! Come and dance.",
                "Dance with Shana", "Let's dance!", "You're a good dancer, Danny!",
                "Stand by the door", "+I'll just wait here.", "You're no fun tonight."));
        sc.add(simple("Second Thoughts", "Danny walks in the park at night.", DEVIL, "park", "60,60,100", true,
                "Maybe this is not a good idea.", "+Nonsense. You're doing fine.",
                "Keep going", "You're right. On we go.", "That's the spirit.",
                "Give up", "I give up.", "Then I give up on you."));
        sc.add(simple("Almost Caught", "Shana finds a note from Leanne.", SHANA, "home", "", true,
                "Hi, Shana.", "Danny, who wrote this note?",
                "Say your sister wrote it", "My sister wrote it.", "Oh, how sweet of her.",
                "Say you don't know", "+I don't know.", "You don't know?"));
        // Level 11: the choice sets secondary flag 1 (Leanne, then level 12) or leaves it clear (Shana, 13).
        s = new Sc("Decision", "Shana and Leanne both want an answer.",
                "Danny", DANNY, 0, "Shana", SHANA, 0, "Leanne", LEANNE, 0, "Devil", DEVIL, 1);
        s.entries = new String[] {"LEA", "SHA", "BG"};
        sc.add(s.op3("BG", "park", "", "", "", -1, "L0")
         .line("L0", 3, 3, "+Time to choose, Danny.", "L1").line("L1", 1, 0, "Well, Danny?", "L2")
         .line("L2", 2, 0, "Well?", -1)
         .opt("LEA", 0, "Choose Leanne", br("FL", 0)).flag("FL", 1, 1, true, "DL")
         .line("DL", 0, 0, "Leanne, it's you.", -2)
         .opt("SHA", 0, "Choose Shana", br("DS", 0)).line("DS", 0, 0, "Shana, it's you.", -2));
        for (int k = 0; k < 2; k++) {
            int who = k == 0 ? LEANNE : SHANA;
            s = new Sc(NAME[who], "Danny and " + NAME[who] + ", together at last.", "Danny", DANNY, 0, NAME[who], who, 0);
            s.entries = new String[] {"BG"};
            sc.add(s.op3("BG", "park", "", "", "", -1, "L0").line("L0", 1, 0, "Just the two of us, Danny.", "L1")
                    .line("L1", 0, 0, "Just the two of us.", -2));
        }
        for (int i = 0; i < sc.size(); i++) Files.write(Path.of(OUT + "Scene" + (i + 1) + ".dia"), sc.get(i).build());

        // Row 0: slot flags of Danny, Devil, Shana, Leanne (bit 0 present: only the Devil, whose lines make him the
        // pop-in actor and play his sounds); byte 14 the lead's x, byte 15 the others' x, in 1/32 of the width.
        B lv = new B().b(0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 23);
        for (int l = 1; l <= sc.size(); l++) {
            byte[] r = new byte[16];
            r[0] = (byte) (l < 11 ? l + 1 : 0);
            if (l == 11) { r[0] = -1; r[1] = 1; r[2] = 12; r[3] = 13; }   // 12 if secondary flag 1, else 13
            r[12] = (byte) (l == 2 ? 3 : l == 5 ? 4 : l == 8 ? 5 : 0);   // minigame after the level
            lv.a(r);
        }

        // ------------------------------------------------ pic.dat
        byte[][] pic = new byte[29][];
        int[] tint = {0xFFC7D6F5, 0xFFF0B283, 0xFFE1C7F6, 0xFF9FDBB7};
        for (int i = 0; i < 4; i++) pic[i] = person(tint[i]);
        Img st = new Img(8, 128, CLEAR);      // 32 four-pixel bands: 0-15 black, 16-31 white, more opaque with the index
        for (int k = 0; k < 32; k++) st.fill(0, 4 * k, 8, 4, (k % 16 + 1) * 16 - 1 << 24 | (k < 16 ? 0 : 0xFFFFFF));
        pic[7] = st.png();
        pic[8] = flat(120, 40, 0xFFE04060);
        pic[9] = flat(120, 28, 0xFFE04060);
        pic[13] = strip(16, 16, 2, true, 0xFF60A0E0);
        pic[14] = strip(16, 16, 3, true, 0xFF60E0A0);
        pic[15] = new B().s(200).toByteArray();
        B sin = new B();
        for (int d = 0; d <= 90; d++) sin.s((int) Math.round(1024 * Math.sin(Math.toRadians(d))));
        pic[16] = sin.toByteArray();
        pic[17] = lv.toByteArray();
        pic[19] = flat(64, 16, 0xFFFFE000);
        pic[21] = strip(12, 12, 4, true, 0xFFFF4060);
        pic[24] = flat(76, 20, 0xFFFF80C0);
        pic[25] = flat(150, 40, 0xFF68000E);
        pic[26] = flat(16, 16, 0xFFFFE000);
        pic[27] = flat(16, 16, 0xFF604000);
        pic[28] = flat(120, 40, 0xFF4060E0);
        List<byte[]> l = new ArrayList<>();
        for (byte[] x : pic) l.add(x == null ? new byte[0] : x);
        Files.write(Path.of(OUT + "pic.dat"), arch(l));

        // ------------------------------------------------ title art and backgrounds (indexed: their palettes get edited)
        Files.write(Path.of(OUT + "titleArt.png"), new Img(200, 150, 0xFF303060).box(20, 20, 160, 110, 0xFFE04060, WHITE)
                .box(60, 50, 80, 50, 0xFFF0A0B0, WHITE).png());
        Files.write(Path.of(OUT + "park.png"), scenery(0xFF80C0F0, 0xFF40A040, 0xFF206020));
        Files.write(Path.of(OUT + "cafe.png"), scenery(0xFFE0C090, 0xFF806040, 0xFFA04020));
        Files.write(Path.of(OUT + "home.png"), scenery(0xFFD0D0E0, 0xFF907060, 0xFF4060A0));

        // ------------------------------------------------ w.dat: empty (all text uses the literal form)
        Files.write(Path.of(OUT + "w.dat"), new byte[0]);

        // ------------------------------------------------ cards.dat: Dialog scripts by mode
        String c = "%255,230,240-200,180,230~";
        String[] cards = new String[12];
        cards[0] = c + "^Welcome~.*Danny~[Danny is dating Shana. Danny is also dating Leanne. Neither of them knows about the other.~"
                + ".*Devil~?7~[The Devil thinks this is great fun, and he will help Danny keep it that way.~"
                + ".*~[Make the right choices, keep the love meter up and get through every scene.~";
        cards[1] = c + "^About~[Version: %ver~[A dating story with three minigames. The story and the pictures of this build are stand-ins.~";
        String nav = "'5: next page   Back: previous page~";
        cards[2] = c + "^Instructions~.[Read each line and press 5 to go on. When Danny has to choose, move with 2 and 8 and press 5 to pick.~" + nav
                + ".[Keep the love meter up. Good choices fill it, bad ones drain it, and a bad choice can end the scene.~" + nav
                + ".[The right soft key pauses the game. Finish the story to unlock the minigames in Extras.~";
        cards[7] = c + "^Leanne~[Danny ended up with Leanne. Cover Up is now unlocked in Extras.~";
        cards[8] = c + "^Shana~[Danny ended up with Shana. Spin Control is now unlocked in Extras.~";
        cards[9] = c + "^Casanova~[What a charmer! Meet Ups is now unlocked in Extras.~";
        cards[10] = c + "^Extras~[Nothing here yet. Finish the story to unlock the minigames.~";
        cards[11] = c + "^The End~[Keep the love meter higher next time to unlock one more minigame.~";
        l = new ArrayList<>();
        for (String x : cards) l.add(x == null ? new byte[0] : T(x));
        Files.write(Path.of(OUT + "cards.dat"), arch(l));

        // ------------------------------------------------ sound.dat: SoundPlayer.soundNames order, "-" entries empty
        int[][] notes = {null, {60, 55, 60}, {72, 76, 79}, {76, 79, 84}, {79, 84}, {60, 55, 48}, null,
                {60, 64, 67, 72, 67, 64}, {72, 79, 84}, {67, 72}, null, {84, 88}, null, {48, 51}, {57}, null, {45}};
        l = new ArrayList<>();
        for (int[] n : notes) l.add(n == null ? new byte[0] : midi(n));
        Files.write(Path.of(OUT + "sound.dat"), arch(l));

        // ------------------------------------------------ minigames.dat
        byte[][] mg = new byte[49][];
        String[] maps = {   // Cover Up maps: N pieces, P width height, M then 2 rows per cell (FORMATS of Settings.loadLevel)
                "N 3\nP 5 5\nM\n1-1-1-1-1-\n|D E E E E\n1 1 1 1 1\n|E E E E E\n1 1 1 1 1\n|E E E E E\n1 1 1 1 1\n|E E E E E\n1 1 1 1 1\n|V E E E S\n",
                "N 4\nP 5 5\nM\n1-1-1-1-1-\n|D E E E E\n1 1-1 1 1\n|E E E E E\n1 1 1 1 1\n|E E|E E E\n1 1 1 1 1\n|E E E E E\n1 1 1 1 1\n|S E V E L\n",
                "N 4\nP 6 6\nM\n1-1-1-1-1-1-\n|D E E E E E\n1 1 1 1 1 1\n|E E E E E E\n1 1 1 1-1 1\n|E E E E E E\n1 1 1 1 1 1\n|E|E E E E E\n1 1 1 1 1 1\n|E E E E E E\n1 1 1 1 1 1\n|L E E E V S\n",
                "N 4\nP 6 6\nM\n1-1-1-1-1-1-\n|D E E E E L\n1 1 1 1 1 1\n|E E|E E E E\n1 1 1 1-1 1\n|E E E E E E\n1 1-1 1 1 1\n|E E E E|E E\n1 1 1 1 1 1\n|E E E E E E\n1 1 1 1 1 1\n|V E E E E S\n"};
        for (int i = 0; i < 4; i++) mg[i] = maps[i].getBytes();
        int[] col = {0xFF8080C0, 0xFFE06080, 0xFF60C060, 0xFFE0C040, 0xFF60A0E0};
        for (int i = 0; i < 4; i++) mg[5 + i] = flat(20, 20, col[i]);                     // Cover Up floor colours 1-4
        mg[11] = strip(20, 20, 5, false, 0xFFE04060);                                     // banner / flashing frames
        mg[12] = mg[24] = flat(20, 3, 0xFF402010);                                        // wall bar (top edge)
        mg[13] = mg[25] = flat(3, 20, 0xFF402010);                                        // wall box (left edge)
        for (int i = 0; i < 4; i++) mg[14 + i] = strip(20, 20, 4, true, 0xFFC04040 + 0x2000 * i);  // Meet Ups tiles (indexed)
        mg[18] = strip(20, 20, 5, false, 0xFFFFFF60);                                     // cursor
        for (int i = 0; i < 5; i++) mg[19 + i] = flat(20, 20, col[i]);                    // Spin Control tiles 1-5 (22 = marker)
        mg[26] = flat(10, 10, 0xFFFFFFFF);                                                // arrow icon
        int[] who = {0xFF3050FF, 0xFF108010, 0xFFA020A0, 0xFFFF6000};                     // D, L, S, V
        for (int t = 0, id = 27; t < 4; t++)
            for (int k = 0; k < (t == 0 ? 5 : 4); k++) mg[id++] = strip(20, 20, 5, false, who[t]);
        mg[44] = strip(20, 20, 5, false, 0xFF808080);                                     // dim
        mg[45] = flat(20, 20, 0xFFFF4060);                                                // Danny caught
        mg[46] = flat(8, 8, 0xFF8080FF);
        mg[47] = flat(12, 12, 0xFFFFFFFF);
        mg[48] = flat(10, 10, 0xFF4060FF);                                                // back-and-forth icon
        l = new ArrayList<>();
        for (byte[] x : mg) l.add(x == null ? new byte[0] : x);
        Files.write(Path.of(OUT + "minigames.dat"), arch(l));
    }
}
