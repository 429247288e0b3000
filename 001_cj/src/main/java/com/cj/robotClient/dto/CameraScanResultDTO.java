/*
 * Holds one detected object from a camera scan: its tag, a bounding box given by two corner
 * points, and the horizontal midpoint of that box.
 */
package com.cj.robotClient.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CameraScanResultDTO {
    String tag;
    double percent;
    int lx,ly;
    int rx,ry;
    int centerX;

    public CameraScanResultDTO(String tag, int lx, int ly, int rx, int ry) {
        this.tag = tag;
        this.lx = lx;
        this.ly = ly;
        this.rx = rx;
        this.ry = ry;
        // Integer division truncates, so lx=3 and rx=8 give centerX 5; percent is not set here.
        centerX=(lx+rx)/2;
    }
    @Override
    public String toString() {
        return "{" +
                "tag='" + tag + '\'' +
                ", lx=" + lx +
                ", ly=" + ly +
                ", rx=" + rx +
                ", ry=" + ry +
                ", centerX=" + centerX +
                '}';
    }
}
