/*
 * Renders a three-slice pie chart with a legend and a title into a 450 by 450 RGB image and writes
 * it to a PNG file. Labels, colours and values are parallel arrays combined by index into one data
 * set, which together with the legend and chart properties builds the chart; the chart is drawn
 * onto the image's graphics before the encoder writes it out.
 */
package com.vellatra.cbinfo.test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.jCharts.chartData.PieChartDataSet;
import org.jCharts.encoders.PNGEncoder;
import org.jCharts.nonAxisChart.PieChart2D;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.LegendProperties;
import org.jCharts.properties.PieChart2DProperties;
import org.jCharts.properties.util.ChartFont;

public class JChartsTest1 {
    public static void main(String[] args) throws Exception {
        String[] labels = {"BMW", "Audi", "Lexus"};
        String title    = "Cars that Own";
        Paint[] paints = {Color.blue, Color.gray, Color.red};
        // Values match labels and paints by index: the first slice gets 50, the second 30, the
        // third 20.
        double[] data = {50, 30, 20};

        PieChart2DProperties pieChart2DProperties = new PieChart2DProperties();
        PieChartDataSet pieChartDataSet = new PieChartDataSet(title, data, labels, paints, pieChart2DProperties);
        LegendProperties    lp = new LegendProperties();
        lp.setFont(new Font("Ariel",Font.PLAIN,18));
        ChartProperties     cp = new ChartProperties();
        cp.setTitleFont(new ChartFont(new Font("Ariel", Font.BOLD, 48), Color.BLUE));
        PieChart2D pieChart2D = new PieChart2D(pieChartDataSet, lp, cp, 450, 450);
        
        BufferedImage bufferedImage = new BufferedImage(450, 450, BufferedImage.TYPE_INT_RGB);
        // The chart draws into this Graphics2D, so it has to be set before render().
        pieChart2D.setGraphics2D(bufferedImage.createGraphics());
        pieChart2D.render();
        
        FileOutputStream os=new FileOutputStream(new File("d:\\temp\\out.png"));
        PNGEncoder.encode(pieChart2D, os);
        os.close();
        
    }

}
