package com.belvivo._progress_circle;

public final class R 
{
    private R(){}; 
    
    public static final class drawable
    {
        private drawable(){}; 
        public static final int icon_check = 0x7f0700bf;
        public static final int icon_close = 0x7f0700c1;
    }

}
