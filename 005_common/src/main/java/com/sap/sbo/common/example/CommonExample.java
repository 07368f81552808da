package com.sap.sbo.common.example;

import com.sap.sbo.common.errorcode.CommonErrorCode;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerComponent;
import com.sap.sbo.common.log.LoggerFactory;
import com.sap.sbo.common.message.MessageBundle;
import com.sap.sbo.common.util.LoggerUtil;

/**
 * Example of the library: logs a line with a request context and reads a text of the message
 * bundle. Arguments: [tenant] [user].
 */
public class CommonExample {

    private static final Logger LOG = LoggerFactory.getLogger(CommonExample.class);

    public static void main(String[] args) {
        String tenant = args.length > 0 ? args[0] : "tenant-1";
        String user = args.length > 1 ? args[1] : "manager";
        LoggerUtil.setLoggerContext("example-trace", tenant, user, LoggerComponent.JOB_SERVICES);
        try {
            String text = MessageBundle.getInstance().getString(CommonErrorCode.PROP_VALUE_NOT_FIND, "mail.host");
            LOG.info("Text of {}: {}", CommonErrorCode.PROP_VALUE_NOT_FIND, text);
        } finally {
            LoggerUtil.clearLoggerContext();
        }
    }
}
