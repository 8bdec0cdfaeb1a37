// Part of the stand-in for the app's server (see AppServer).
package server;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Makes the textbook zips of the data folder, in the layout the point-readers parse:
 * files/book/3309.zip (Chinese: page/, SndLesson/, xml/unit.xml), files/book/3301.zip (math: the
 * same) and files/book/3305.zip (English: the same plus xml/hanzi3.xml, sound/, picture/). The .key
 * and .lrce files are RNCryptor messages under the password each parser forms (BookXmlParser,
 * EnglishBookParser). Run once with the data folder as argument; the zips are kept in the data
 * folder and served as files.
 */
public class ReaderBooks {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/data", "files/book");
        dir.mkdirs();
        String yuwenKey = new StringBuilder("YEK_TPYRCED").reverse().toString();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "3309.zip")))) {
            put(zip, "xml/unit.xml", "<units><item text=\"第一课\" page=\"1\" unit=\"1\"/><item text=\"第二课\" page=\"2\" unit=\"2\"/></units>");
            unit(zip, "第一课", 1, yuwenKey, "[00:00.00]春天来了＠chūn tiān lái le\r\n[00:01.50]小草绿了＠xiǎo cǎo lǜ le\r\n[00:03.00]\r\n");
            unit(zip, "第二课", 2, yuwenKey, "[00:00.00]秋天到了＠qiū tiān dào le\r\n[00:01.50]树叶黄了＠shù yè huáng le\r\n[00:03.00]\r\n");
        }
        // The math point-reader (ShuxueActivity) reads its book with the Chinese reader's parser.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "3301.zip")))) {
            put(zip, "xml/unit.xml", "<units><item text=\"数一数\" page=\"1\" unit=\"1\"/><item text=\"比多少\" page=\"2\" unit=\"2\"/></units>");
            unit(zip, "数一数", 1, yuwenKey, "[00:00.00]图上有几只小鸟？＠shù yī shù\r\n[00:01.50]一共有3只小鸟。＠yí gòng yǒu sān zhī\r\n[00:03.00]\r\n");
            unit(zip, "比多少", 2, yuwenKey, "[00:00.00]哪一排多？＠bǐ duō shǎo\r\n[00:01.50]上面一排多。＠shàng miàn duō\r\n[00:03.00]\r\n");
        }
        String englishKey = new StringBuilder("DECRYPT_KEY_PLACEHOLDER").reverse().toString();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "3305.zip")))) {
            put(zip, "xml/unit.xml", "<units><item text=\"Unit 1\" page=\"1\" unit=\"1\"/><item text=\"Unit 2\" page=\"2\" unit=\"2\"/></units>");
            unit(zip, "Unit 1", 1, englishKey, "[00:00.00]Hello!＠你好！\r\n[00:01.50]Good morning.＠早上好。\r\n[00:03.00]\r\n");
            unit(zip, "Unit 2", 2, englishKey, "[00:00.00]This is an apple.＠这是一个苹果。\r\n[00:01.50]I like it.＠我喜欢它。\r\n[00:03.00]\r\n");
            put(zip, "xml/hanzi3.xml", "<hanzi>"
                    + "<lesson301 English=\"apple\" Chinese=\"苹果\" yinbiao=\"[ˈæpl]\" info=\"n.\" juzi1=\"I like apples.\" juyi1=\"我喜欢苹果。\"/>"
                    + "<lesson301 English=\"cat\" Chinese=\"猫\" yinbiao=\"[kæt]\" info=\"n.\" juzi1=\"It is a cat.\" juyi1=\"它是一只猫。\"/>"
                    + "<lesson302 English=\"dog\" Chinese=\"狗\" yinbiao=\"[dɒg]\" info=\"n.\" juzi1=\"I have a dog.\" juyi1=\"我有一只狗。\"/>"
                    + "</hanzi>");
            for (String word : new String[]{"apple", "cat", "dog"}) {
                zip.putNextEntry(new ZipEntry("sound/" + word + ".mp3"));
                zip.write(mp3(1));
                zip.putNextEntry(new ZipEntry("picture/" + word + ".png"));
                zip.write(image("png", Color.ORANGE));
            }
        }
    }

    /** One unit on one page: its page image, audio, two hotspots (.key) and their lines (.lrce). */
    private static void unit(ZipOutputStream zip, String name, int page, String password, String lrc) throws Exception {
        zip.putNextEntry(new ZipEntry("page/page" + page + ".jpg"));
        zip.write(image("jpg", page == 1 ? Color.YELLOW : Color.CYAN));
        zip.putNextEntry(new ZipEntry("SndLesson/" + name + ".mp3"));
        zip.write(mp3(4));
        String buttons = "<buttons>"
                + "<button id=\"" + page + "\"><x>100</x><y>200</y><width>300</width><height>80</height></button>"
                + "<button id=\"" + page + "\"><x>100</x><y>400</y><width>300</width><height>80</height></button>"
                + "</buttons>";
        put(zip, "SndLesson/" + name + ".key", encrypt(buttons, password));
        put(zip, "SndLesson/" + name + ".lrce", encrypt(lrc, password));
    }

    private static byte[] encrypt(String text, String password) throws Exception {
        return new AES256JNCryptor().encryptData(text.getBytes(StandardCharsets.UTF_8), password.toCharArray());
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    /** A small page or word picture (the readers scale it to the 747 x 1046 page space). */
    private static byte[] image(String type, Color color) throws Exception {
        BufferedImage image = new BufferedImage(75, 105, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 75, 105);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, type, out);
        return out.toByteArray();
    }

    /** A tone of the given seconds, 8 kHz mono, encoded by jump3r. */
    private static byte[] mp3(int seconds) throws Exception {
        byte[] pcm = new byte[8000 * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (4000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File wav = File.createTempFile("tone", ".wav");
        File mp3 = File.createTempFile("tone", ".mp3");
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);
        new de.sciss.jump3r.Main().run(new String[]{"--silent", "-b", "8", wav.getPath(), mp3.getPath()});
        byte[] data = Files.readAllBytes(mp3.toPath());
        wav.delete();
        mp3.delete();
        return data;
    }
}
