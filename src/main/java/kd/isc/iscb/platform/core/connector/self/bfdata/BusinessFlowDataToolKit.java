/*
 * Gathers the seven business-flow tracker script functions into one tool kit by registering an
 * instance of each at construction; isFor answers false for every bean.
 */
package kd.isc.iscb.platform.core.connector.self.bfdata;

import kd.isc.iscb.util.script.core.AbstractToolKit;

public class BusinessFlowDataToolKit extends AbstractToolKit {


    @Override
    public boolean isFor(Object bean) {
        return false;
    }


    public BusinessFlowDataToolKit() {
        register(new LoadBillLinkUp());
        register(new LoadBillLinkUpNodes());
        register(new FindSourceBills());
        register(new FindTargetBills());
        register(new LoadBillLinkDown());
        register(new LoadBillLinkDownNodes());
        register(new IsPush());
    }
}
