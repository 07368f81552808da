/*
 * Rolling file appender that writes one header line naming host, JVM and process id into each log
 * file it opens empty. Host, PID and JVM details are read once, when the class loads. The header
 * template comes from setFileHeaderLayout, and a blank template disables the header.
 */
package com.sap.sbo.common.log;

import ch.qos.logback.core.rolling.RollingFileAppender;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * 日志滚动对象，用于对生成的日志文件增加信息头（用于每个日志都记录ComputerName、VM信息以及PID）
 * 
 *
 * @param <E>
 */
public class LoggerRollingFileAppender<E> extends RollingFileAppender<E> {

    /**文件头配置，默认为空**/
    private String fileHeaderLayout = "";
    /**计算机名**/
    private static String COMPUTER_NAME = null;
    /**VM名**/
    private static String VM_NAME = null;
    /**VM版本**/
    private static String VM_VERSION = null;
    /**PID**/
    private static String PID = null;
    
    static {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        VM_NAME = runtimeMxBean.getVmName();
        VM_VERSION = runtimeMxBean.getVmVersion();

        // The runtime name is split at the first @; e.g. 1234@srv01 gives PID 1234 and
        // COMPUTER_NAME srv01. A name without @ makes substring(0, -1) throw during class
        // initialization.
        String pName = runtimeMxBean.getName();
        if (pName != null) {
            COMPUTER_NAME = pName.substring(pName.indexOf("@")+1);
            PID = pName.substring(0,pName.indexOf("@"));
        }
    }

    /*
     * (non-Javadoc)
     * @see ch.qos.logback.core.rolling.RollingFileAppender#openFile(java.lang.String)
     */
    @Override
    public void openFile(String fileName) throws IOException {
        super.openFile(fileName);
        
        // setFileHeaderLayout never stores null, so trim here never sees null.
        if ("".equals(getFileHeaderLayout().trim())) {
            return;
        }
        File newFile = new File(getFile());
        // Only an empty file gets the header, so reopening an existing non-empty file does not
        // insert a second header mid-file.
        if (newFile.isFile() && newFile.exists() && newFile.length() == 0) {
            FileUtils.writeLines(newFile, Arrays.asList(new String[] { getFileHeader() }));
        }
    }

    /**
     * 获取文件头的配置字符串
     * 
     * @return 获取到的日志文件头信息格式串
     */
    public String getFileHeaderLayout() {
        return fileHeaderLayout;
    }

    /**
     * 设置文件头格式，该格式可以通过配置文件获取
     * 
     * @param fileHeaderLayout 设置的文件头格式
     */
    public void setFileHeaderLayout(String fileHeaderLayout) {
        // Null is ignored and the previous template is kept.
        if (fileHeaderLayout != null) {
            this.fileHeaderLayout = fileHeaderLayout;
        }
    }

    /**
     * 获取日志文件头信息字符串，用于增入生成的日志文件头中
     * 
     * @return 获取到的日志文件头信息字符串
     */
    private String getFileHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("Computer:");
        sb.append(COMPUTER_NAME);
        sb.append("\t");
        sb.append("JVM:");
        sb.append("(");
        sb.append(VM_VERSION);
        sb.append(")");
        sb.append(VM_NAME);
        sb.append("\t");
        sb.append("PID:");
        sb.append(PID);

        // Only the first % is replaced; e.g. template "Header %" becomes Header Computer:srv01,
        // tab, JVM:(version)name, tab, PID:1234, and any later % stays literal.
        return getFileHeaderLayout().replaceFirst("\\%", sb.toString());
    }
}
