/*
 * Standalone run of the detection-string parsing: entries are separated by two spaces, and each
 * has a label:tag:score prefix followed by four bracketed integer coordinates.
 */
package com.cj.robotClient.component;

import com.cj.robotClient.dto.CameraScanResultDTO;

import java.util.ArrayList;
import java.util.List;

public class Test {

    public static void main(String[] args) {

        String msg = "label:person:0.52 [1, 2, 3, 4]  label:cup:0.52 [5, 4, 3, 2]";
        // Splits on exactly two spaces, so the single spaces inside each entry stay intact.
        String[] res_parts = msg.split(" {2}");
        List<CameraScanResultDTO> resultDTOs = new ArrayList<>();
        for (String part : res_parts) {
            // For "label:person:0.52 [1, 2, 3, 4]" the first split gives the prefix and "[1, 2, 3,
            // 4]", and stripping the brackets leaves four ints 1..4. The tag is the second colon
            // field, "person", and the score 0.52 is dropped.
            String[] parts = part.split(" ", 2);
            String[] coords = parts[1].replace("[", "").replace("]", "").split(", ");
            String tag = parts[0].split(":")[1];
            int lx = Integer.parseInt(coords[0]);
            int ly = Integer.parseInt(coords[1]);
            int rx = Integer.parseInt(coords[2]);
            int ry = Integer.parseInt(coords[3]);
            CameraScanResultDTO resultDTO = new CameraScanResultDTO(tag, lx, ly, rx, ry);
            resultDTOs.add(resultDTO);
        }
        resultDTOs.forEach(System.out::println);
    }
}
