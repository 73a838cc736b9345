/*
 * Holds a fixed ASCII-art startup banner and prints it to standard output when banner() is called.
 */
package net.dralania.mule.tccTransaction.banner;

/**
 * Mule Tcc 启动横幅
 **/
public class MuleTccBanner {

    private static final String BANNER = "\n" +
            "  __  __       _        _____ ____ ____\n" +
            " |  \\/  |_   _| | ___  |_   _/ ___/ ___|\n" +
            " | |\\/| | | | | |/ _ \\   | || |  | |\n" +
            " | |  | | |_| | |  __/   | || |__| |___\n" +
            " |_|  |_|\\__,_|_|\\___|   |_| \\____\\____|\n" +
            " :: Mule TCC :: 分布式事务 try / confirm / cancel\n";

    /**
     * Writes to System.out directly rather than through a logger, so logging level settings cannot
     * hide it.
     */
    public static void banner() {
        System.out.println(BANNER);
    }
}
