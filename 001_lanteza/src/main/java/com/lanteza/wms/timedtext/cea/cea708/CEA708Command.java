/*
 * Contract for a caption command that reports its encoded bytes and their count.
 */
package com.lanteza.wms.timedtext.cea.cea708;

public interface CEA708Command {
    byte[] getCommandBytes();

    int getCommandSize();
}
