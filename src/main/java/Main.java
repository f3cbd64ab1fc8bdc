/*
 * Recursively scans a folder for .txt files and loads each one as a batch of codes, checking that
 * batches of the same type agree and that no code appears twice. main passes the root folder to
 * importFromDirectory, which calls importFromFile for each file. Each file's six header lines
 * describe a CodeSet, and its remaining lines become numeric codes. Both static maps are shared
 * across the whole run, so the first file read for a type fixes that type's attributes. Results
 * are only printed.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Main {

    /**
     * argv[0] must be the root folder.
     */
    public static void main(String[] argv) throws Exception {
        String codeFolder = argv[0];
        importFromDirectory(codeFolder);
    }

    /**
     * The value "0" maps to 0. Any other value must be yyyy-MM-dd; it is read in the default time
     * zone and set to 1 ms past that day's local midnight. A malformed value throws
     * ParseException, which aborts the file.
     */
    private static long toDateMills(String datestring) throws ParseException {
        long timeMills = 0;
        if(!"0".equals(datestring)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datestring);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.HOUR_OF_DAY, 00);
            c.set(Calendar.MINUTE, 00);
            c.set(Calendar.SECOND, 00);
            c.set(Calendar.MILLISECOND, 1);
            timeMills = c.getTimeInMillis();
        }
        return timeMills;
    }
    /**
     * Holds the attributes shared by every code of one type. A later file with the same type must
     * match these attributes exactly.
     */
    private static class CodeSet {
        public int type;
        public long createTime;
        public long openTime;
        public long expireTime;
        public int isShare;
        public boolean isLogin;
        public List<Integer> plats = new ArrayList<>();
    }
    private static final Map<Integer, CodeSet> codeSets = new HashMap<>();
    /**
     * Maps each parsed code to the type of the file that first supplied it.
     */
    private static final Map<Long, Integer> code2type = new HashMap<>();
    public static void importFromFile(String codefile) throws Exception {
        System.out.println("import "+codefile+"  begin");
        
        // Blank lines and lines starting with # are dropped before the header is read, so they
        // never shift header positions.
        List<String> lines = Files.readAllLines(
            new File(codefile).toPath(), StandardCharsets.UTF_8)
            .stream().map(s-> s.trim()).filter(s->!s.isEmpty() && !s.startsWith("#"))
            .collect(Collectors.toList());
        // A file of exactly six lines registers its type but adds no codes.
        if(lines.size() < 6) {
            System.out.println("=======激活码文件格式不合法!");
            return;
        }
        int index = 0;
        int codeType = Integer.parseInt(lines.get(index++));
        // Only the exact text "1" means true.
        boolean isLogin = lines.get(index++).equals("1");
        int isShare = Integer.parseInt(lines.get(index++));
        long openTime = toDateMills(lines.get(index++));
        long expireTime = toDateMills(lines.get(index++));
        // Platforms are separated by colons, so "1:3" gives [1, 3]. A lone -1 or 0 becomes an
        // empty list.
        List<Integer> platforms = Arrays.asList(lines.get(index++).split(":"))
            .stream().map(s->Integer.parseInt(s)).collect(Collectors.toList());
        if(platforms.size() == 1 && (platforms.contains(-1) || platforms.contains(0))) {
            platforms.clear();
        }
        
        System.out.println("codetype:" + codeType);

        List<String> newCodes = lines.subList(index, lines.size());

        CodeSet codeSet = codeSets.get(codeType);
        if (codeSet == null) {
            codeSet = new CodeSet();
            codeSets.put(codeType, codeSet);
            codeSet.type = codeType;
            codeSet.createTime = System.currentTimeMillis();
            codeSet.openTime = openTime;
            codeSet.expireTime = expireTime;
            codeSet.isShare = isShare;
            codeSet.isLogin = isLogin;
            codeSet.plats = platforms;
        } else {
            // Any mismatch with the existing set skips the whole file, leaving earlier data
            // untouched.
            if (codeSet.openTime != openTime) {
                System.out.println("=====已存在此类型激活码.但开启时间 cur:" + codeSet.openTime + " != new:" + openTime);
                return;
            } else if(codeSet.isLogin != isLogin) {
                System.out.println("=======已存在此类型激活码.但登陆类型 cur:" + codeSet.isLogin + " != new:" + isLogin);
                return;
            } else if (codeSet.expireTime != expireTime) {
                System.out.println("=======已存在此类型激活码.但过期时间 cur:" + codeSet.expireTime + " != new:" + expireTime);
                return;
            } else if (codeSet.isShare != isShare) {
                System.out.println("=======已存在此类型激活码.但通码类型 cur:" + codeSet.isShare + " != new:" + isShare);
                return;
            } else {
                List<Integer> curPlatforms = codeSet.plats;
                // Checking size plus containsAll makes the comparison order-independent, so "3:1"
                // matches "1:3".
                if(curPlatforms.size() != platforms.size() || !curPlatforms.containsAll(platforms)) {
                    System.out.println("=======已存在此类型激活码.但平台类型 cur:" + curPlatforms + " != new:" + platforms);
                    return;
                }
            }
        }
        for (String codeStr : newCodes) {
            // codes are base 36; only the first 12 characters are used as the key
            long code = Long.parseLong(codeStr.length() < 13 ? codeStr : codeStr.substring(0, 12), 36);
            // A repeated code keeps its first type; the repeat is reported and the loop goes on. A
            // code that fails to parse throws, but codes stored before it remain.
            if(code2type.putIfAbsent(code, codeType) != null){
                System.out.println("=====code:" + codeStr + " 已经存在! oldcodetype:" + code2type.get(code));
            }                
        }
        System.out.println("importFromFile:" +  codefile + "  end");
    }
    public static void importFromDirectory(String codeFolder) {
        File folder = new File(codeFolder);
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null) {
            System.out.println("=====无法读取目录:" + codeFolder);
            return;
        }
        for (File file  : files) {
            String filename = file.getPath();
            if (file.isDirectory()) {
                importFromDirectory(filename);
            } else if (filename.endsWith(".txt")) {
                // Any exception from one file is caught here, so the remaining files still load.
                try {
                    importFromFile(filename);
                } catch (Exception e) {
                    System.out.printf("=====文件不是utf8编码:%s  %s\n", filename, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
