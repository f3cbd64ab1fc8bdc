/*
 * Tests for Main's import entry points: each test writes text files into a temporary folder, runs
 * main, importFromDirectory or importFromFile with System.out captured, and checks the printed
 * log. An import file holds a code type line, five header fields (login, share, open time, expire
 * time, platforms), then codes. A second file with the same code type must repeat the first file's
 * header, and a code already seen under any type is reported rather than stored again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Main keeps its imports in static maps for the whole JVM: each test has its own code types and codes. */
class MainTest {
    @TempDir
    Path dir;

    /**
     * Creates parent folders so nested names like "sub/deeper/b.txt" work, writes each argument as
     * one UTF-8 line, and returns the path as the string Main expects.
     */
    private String write(String name, String... lines) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines), StandardCharsets.UTF_8);
        return file.toString();
    }

    /**
     * Output goes to an autoflushing UTF-8 buffer, and the finally block puts the real stream back
     * even when run throws, so later tests still print normally.
     */
    private static String capture(Executable run) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run.execute();
        } finally {
            System.setOut(old);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void mainImportsEveryTxtFileOfTheFolderAndItsSubfolders() throws Throwable {
        write("a.txt", "1101", "1", "0", "0", "0", "-1", "J1AAA");
        write("sub/deeper/b.txt", "1102", "1", "0", "0", "0", "-1", "J1BBB");
        // Same content as a .txt file, but the .csv extension must keep it out of the folder
        // import.
        write("c.csv", "1103", "1", "0", "0", "0", "-1", "J1CCC");
        String out = capture(() -> Main.main(new String[] {dir.toString()}));
        assertTrue(out.contains("codetype:1101") && out.contains("codetype:1102"), out);
        assertFalse(out.contains("1103"), out);
        String notFolder = dir.resolve("a.txt").toString();
        // A path that is a file, not a folder, must print exactly this one error line and nothing
        // else.
        assertEquals("=====无法读取目录:" + notFolder + "\n", capture(() -> Main.main(new String[] {notFolder})));
    }

    @Test
    void importFromFileDropsCommentsAndBlankLinesBeforeTheHeader() throws Throwable {
        // After dropping '#' lines and blank lines, seven lines remain: type 1201, five header
        // fields and one code, so the output is only begin, type and end.
        String file = write("one.txt", "# header", "", "1201", "  1", "0", "# dates", "2024-01-01", "0", "1:2", "", "J2AAA", "# end");
        String out = capture(() -> Main.importFromFile(file));
        assertEquals(List.of("import " + file + "  begin", "codetype:1201", "importFromFile:" + file + "  end"), out.lines().toList());
    }

    /**
     * Each row changes exactly one header field compared with first.txt, and field is the label
     * the mismatch message must name; for example, the open time 2024-01-02 differs from
     * 2024-01-01.
     */
    @ParameterizedTest
    @CsvSource({
        "1, 0, 2024-01-02, 2024-12-31, 1:2, 开启时间, J3OPEN",
        "0, 0, 2024-01-01, 2024-12-31, 1:2, 登陆类型, J3LOGIN",
        "1, 0, 2024-01-01, 0,          1:2, 过期时间, J3EXPIRE",
        "1, 1, 2024-01-01, 2024-12-31, 1:2, 通码类型, J3SHARE",
        "1, 0, 2024-01-01, 2024-12-31, 1:3, 平台类型, J3PLATS",
    })
    void laterFileWithAnotherHeaderIsSkippedWhole(String login, String share, String open, String expire,
            String platforms, String field, String code) throws Throwable {
        // The header-only file registers type 1301 with no codes, so other.txt is compared against
        // it.
        String first = write("first.txt", "1301", "1", "0", "2024-01-01", "2024-12-31", "2:1");
        String other = write("other.txt", "1301", login, share, open, expire, platforms, code);
        String out = capture(() -> {
            Main.importFromFile(first);
            Main.importFromFile(other);
        });
        assertTrue(out.contains("已存在此类型激活码.但" + field + " cur:"), out);
        // A missing end line shows the rejected file stops at the header check.
        assertFalse(out.contains("importFromFile:" + other), out);
        String again = write("again.txt", "1302", "1", "0", "0", "0", "0", code);
        // The same code under the fresh type 1302 is not reported, which proves the rejected file
        // stored none of its codes.
        assertFalse(capture(() -> Main.importFromFile(again)).contains("已经存在"));
    }

    @Test
    void platformsMatchIgnoringOrderAndLoneMinusOneMatchesLoneZero() throws Throwable {
        // Platforms 3:1:2 and 2:3:1 must count as equal, and a lone -1 must match a lone 0.
        String first = write("first.txt", "1311", "0", "2", "0", "0", "3:1:2");
        String reordered = write("reordered.txt", "1311", "0", "2", "0", "0", "2:3:1", "J3ORDER");
        String none = write("none.txt", "1312", "1", "0", "0", "0", "-1");
        String zero = write("zero.txt", "1312", "1", "0", "0", "0", "0", "J3ZERO");
        String out = capture(() -> {
            for (String file : List.of(first, reordered, none, zero)) {
                Main.importFromFile(file);
            }
        });
        assertFalse(out.contains("平台类型"), out);
        assertTrue(out.contains("importFromFile:" + reordered + "  end") && out.contains("importFromFile:" + zero + "  end"), out);
    }

    @Test
    void duplicateCodesAreReportedKeepTheirFirstTypeAndTheFileGoesOn() throws Throwable {
        // J4DUPCODE001XYZ extends a stored code and J4ABC differs only in case, yet both must be
        // reported against type 1401.
        String first = write("first.txt", "1401", "1", "0", "0", "0", "-1", "J4DUPCODE001", "j4abc");
        String second = write("second.txt", "1402", "1", "0", "0", "0", "-1", "J4DUPCODE001XYZ", "J4ABC", "J4NEW");
        String third = write("third.txt", "1403", "1", "0", "0", "0", "-1", "J4ABC", "j4new");
        assertFalse(capture(() -> Main.importFromFile(first)).contains("已经存在"));
        // J4NEW prints nothing because it is new, and the end line shows the file goes on after
        // its duplicates.
        assertEquals(List.of("import " + second + "  begin", "codetype:1402",
                "=====code:J4DUPCODE001XYZ 已经存在! oldcodetype:1401",
                "=====code:J4ABC 已经存在! oldcodetype:1401",
                "importFromFile:" + second + "  end"), capture(() -> Main.importFromFile(second)).lines().toList());
        String out = capture(() -> Main.importFromFile(third));
        assertTrue(out.contains("=====code:J4ABC 已经存在! oldcodetype:1401"), out);
        // A code stored from the second file is reported under 1402, while J4ABC still points to
        // its first type, 1401.
        assertTrue(out.contains("=====code:j4new 已经存在! oldcodetype:1402"), out);
    }

    @Test
    void folderRunReportsBadFilesAndGoesOn() throws Throwable {
        // The comment line is not counted, so only five lines remain, which is too few for the
        // header.
        String tooShort = write("short.txt", "1501", "1", "# not counted", "0", "0", "0");
        Path latin = dir.resolve("latin.txt");
        // ISO-8859-1 writes é as a single byte that is not valid UTF-8.
        Files.write(latin, "1502\n1\n0\n0\n0\n-1\nJ5\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        String good = write("good.txt", "1503", "1", "0", "0", "0", "-1", "J5GOOD");
        String out = capture(() -> Main.importFromDirectory(dir.toString()));
        assertTrue(out.contains("import " + tooShort + "  begin\n=======激活码文件格式不合法!\n"), out);
        assertTrue(out.contains("=====文件不是utf8编码:" + latin + "  "), out);
        // The good file is still imported. Checks use contains because the order in which files
        // are visited is not fixed.
        assertTrue(out.contains("codetype:1503\nimportFromFile:" + good + "  end"), out);
    }
}
