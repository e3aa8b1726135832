// Stand-in for Tencent's SMS billing SDK (a billing service that is not rebuilt here).
package com.tencent.webnet;

public class PreSMSReturn {
    public boolean m_bSuccess;
    public String m_contents;
}
