/*
 * A data holder for one scanned device's name and address, with accessors generated by Lombok's
 * @Data.
 */
package com.velviria.ckp;

import lombok.Data;

@Data
public class DeviceBle {
    private String deviceName;
    private String deviceAddress;
}
