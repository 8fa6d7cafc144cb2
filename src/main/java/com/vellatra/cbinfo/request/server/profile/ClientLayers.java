/*
 * Builds the list of ClientLayer settings from the clientlayer children of a config node, creating
 * one layer per child in document order.
 */
package com.vellatra.cbinfo.request.server.profile;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientLayers {
	private Vector<ClientLayer> clientLayers=null;

	public ClientLayers(Node clientLayerConfig) throws Exception {
		NodeList nl=XMLTools2.getNodeList(clientLayerConfig,"clientlayer");
		clientLayers=new Vector<ClientLayer>();
		if (nl!=null && nl.getLength()>0) {
			for (int i=0;i<nl.getLength();i++) {
				clientLayers.add(new ClientLayer(nl.item(i)));
			}
		} else {
			// With no clientlayer children, a single default layer is made only when
			// cbinfo.theme.singletile.maxscale is set and non-empty. That layer is single-tiled up
			// to the given scale, e.g. "50000" gives maxScale 50000.0; otherwise the list stays
			// empty.
			String singleTileMaxScale=GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.theme.singletile.maxscale");
			if (singleTileMaxScale!=null && !singleTileMaxScale.equals("")) {
				ClientLayer cl=new ClientLayer();
				cl.setSingleTile(true);
				cl.setMaxScale(Double.parseDouble(singleTileMaxScale));
				clientLayers.add(cl);
			}
		}
	}

	public Iterator<ClientLayer> getIterator() {
		if (clientLayers==null)
			return null;
		else
			return clientLayers.iterator();
	}
}
