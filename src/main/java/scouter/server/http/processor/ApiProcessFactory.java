/*
 * Maps a request's reqType code to the processor that serves it. The handlers call getProcessor
 * once per request entry, and once per system id for S codes in ApiHandler, then call process on
 * the result. Each call builds a new processor instance, so no processor state is shared between
 * calls through the factory.
 */
package scouter.server.http.processor;

import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.impl.ActiveServiceCountProcessorImpl;
import scouter.server.http.processor.impl.ActiveServiceDetailProcessorImpl;
import scouter.server.http.processor.impl.ActiveServiceProcessorImpl;
import scouter.server.http.processor.impl.AdhocProcessorImpl;
import scouter.server.http.processor.impl.AlertProcessorImpl;
import scouter.server.http.processor.impl.CustomDashboardProcessorImpl;
import scouter.server.http.processor.impl.DashboardProcessorImpl;
import scouter.server.http.processor.impl.E2ERegionProcessorImpl;
import scouter.server.http.processor.impl.E2EScriptErrorProcessorImpl;
import scouter.server.http.processor.impl.E2EXLogProcessorImpl;
import scouter.server.http.processor.impl.GeneralProcessorImpl;
import scouter.server.http.processor.impl.GetServerConfigProcessorImpl;
import scouter.server.http.processor.impl.GetWasConfigProcessorImpl;
import scouter.server.http.processor.impl.LicenseCheckProcessorImpl;
import scouter.server.http.processor.impl.MultiSystemDashboardProcessorImpl;
import scouter.server.http.processor.impl.SetServerConfigProcessorImpl;
import scouter.server.http.processor.impl.SetWasConfigProcessorImpl;
import scouter.server.http.processor.impl.XLogProcessorImpl;
import scouter.server.http.processor.impl.XLogRetrieveProcessorImpl;

public class ApiProcessFactory {
    public static ApiProcessor getProcessor(ApiRequestVo apVo) {
        ApiProcessor apiProcessor = null;
        // Switching on a String compares with equals, so codes are case-sensitive; a null reqType
        // throws NullPointerException here.
        switch(apVo.getReqType()) {
            // Several codes share one class; the processor receives the whole vo, reqType
            // included.
            case "A23" :
            case "D06" :
                apiProcessor = new ActiveServiceCountProcessorImpl();
                break;
            case "A20" :
            case "H14" :
                apiProcessor = new AlertProcessorImpl();
                break;
            case "A22" :
                apiProcessor = new XLogProcessorImpl();
                break;
            case "A98" :
                apiProcessor = new ActiveServiceProcessorImpl();
                break;
            case "A99" :
                apiProcessor = new ActiveServiceDetailProcessorImpl();
                break;
            // The handlers key C00 results by the first counter rather than by the code alone.
            case "C00" :
                apiProcessor = new CustomDashboardProcessorImpl();
                break;
            case "C01" :
                apiProcessor = new GetServerConfigProcessorImpl();
                break;
            case "C02" :
                apiProcessor = new SetServerConfigProcessorImpl();
                break;
            case "C03" :
                apiProcessor = new GetWasConfigProcessorImpl();
                break;
            case "C04" :
                apiProcessor = new SetWasConfigProcessorImpl();
                break;
            case "C05" :
                apiProcessor = new LicenseCheckProcessorImpl();
                break;
            // Twenty codes share AdhocProcessorImpl.
            case "C06" :
            case "C07" :
            case "C12" :
            case "C13" :
            case "C21" :
            case "C22" :
            case "C23" :
            case "C24" :
            case "C25" :
            case "C26" :
            case "C27" :
            case "C28" :
            case "C29" :
            case "C30" :
            case "C31" :
            case "C32" :
            case "C33" :
            case "C34" :
            case "C98" :
            case "C99" :
                apiProcessor = new AdhocProcessorImpl();
                break;
            case "D01" :
            case "D02" :
            case "D04" :
            case "D07" :
                apiProcessor = new DashboardProcessorImpl();
                break;
            case "D05" :
            case "E02" :
            case "E06" :
                apiProcessor = new E2ERegionProcessorImpl();
                break;    
            case "E01" :
                apiProcessor = new E2EScriptErrorProcessorImpl();
                break;    
            case "E07" :
                apiProcessor = new E2EXLogProcessorImpl();
                break;    
            // Only these six S codes reach the multi-system processor. Others such as S03 fall to
            // the default, yet ApiHandler still groups any S-prefixed result under "system".
            case "S01" : 
            case "S02" : 
            case "S04" : 
            case "S06" : 
            case "S07" : 
            case "S08" :
                apiProcessor = new MultiSystemDashboardProcessorImpl();
                break;
            case "X01" :
            case "X02" :
            case "X11" :
            case "X12" :
                apiProcessor = new XLogRetrieveProcessorImpl();
                break;    
            // Every unmatched code, unknown ones included, gets GeneralProcessorImpl, so
            // getProcessor never returns null.
            default :
                apiProcessor = new GeneralProcessorImpl();  
        }
        return apiProcessor;
    }
}
