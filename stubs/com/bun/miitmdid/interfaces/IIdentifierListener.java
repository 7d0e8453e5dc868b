// Stand-in for the MSA device-identifier SDK (not served by any registry): the callback it answers through.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
