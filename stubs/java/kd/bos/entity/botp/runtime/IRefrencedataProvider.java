// Stand-in for the BOTP reference-data provider: fills the referenced objects of pushed target bills.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
