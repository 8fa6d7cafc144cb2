package com.vellatra.cbinfo.request.server.mapserver;

import java.util.Arrays;

import javax.imageio.ImageIO;

public class ImageTest
{
    /**
     * Run directly; it takes no arguments and prints the writer format names found at run time.
     */
    public static void main(String[] args)
    {
        // Print the image formats ImageIO can write

        String[] result;

        result = ImageIO.getWriterFormatNames();
    
        System.out.println(Arrays.toString(result));
    }
}
