// Stand-in for the AnyThink SDK's ATBaseAdAdapter (the SDK can't be had here): the base of the
// network adapters; each holds the network's own ad object.
package com.anythink.core.api.bridge;

public abstract class ATBaseAdAdapter {
}
