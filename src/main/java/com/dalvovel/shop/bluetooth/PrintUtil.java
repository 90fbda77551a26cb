package com.dalvovel.shop.bluetooth;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * ESC/POS 指令，经蓝牙连接的输出流写给打印机；mmWriter 由 BlueToothUtils 在连接后设置
 */
public class PrintUtil {

    public static OutputStreamWriter mmWriter;

    //初始化打印机 ESC @
    public static void initPrinter() throws IOException {
        write(new char[]{0x1B, 0x40});
    }

    //字号 GS ! n
    public static void setFontSize(int n) throws IOException {
        write(new char[]{0x1D, 0x21, (char) n});
    }

    //对齐 ESC a n：0 左，1 中，2 右
    public static void setAlignPosition(int n) throws IOException {
        write(new char[]{0x1B, 0x61, (char) n});
    }

    //加粗 ESC E n
    public static void setBold(int n) throws IOException {
        write(new char[]{0x1B, 0x45, (char) n});
    }

    //绝对打印位置 ESC $ nL nH
    public static void setAbsolutePrintPosition(int position) throws IOException {
        write(new char[]{0x1B, 0x24, (char) (position & 0xFF), (char) ((position >> 8) & 0xFF)});
    }

    public static void printText(String text) throws IOException {
        write(text.toCharArray());
    }

    public static void nextLine() throws IOException {
        write(new char[]{'\n'});
    }

    // Each command is written and flushed at once; OrderPrint's synchronized methods keep one
    // ticket's commands together.
    private static void write(char[] command) throws IOException {
        mmWriter.write(command);
        mmWriter.flush();
    }
}
