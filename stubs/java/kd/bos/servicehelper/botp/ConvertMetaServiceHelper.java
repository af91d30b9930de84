// Stand-in for the BOTP metadata service: the table ids of an entity's header and entries.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.Links;

public class ConvertMetaServiceHelper {

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return Links.table(entityNumber, entryKey);
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return Links.table(entityNumber, null);
    }
}
