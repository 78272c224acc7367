package com.htc.dcs.service.stock;

final public class R {

    public static final class attr {
    }

    public static final class string {
        public static final int ap_version_id = 2130837505;
        public static final int htc_company_short_name = 2130837504;
        public static final int label_sync_content = 2130837506;
    }

}
