package opus.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.Acquirer;

/**
 * Root of the XML file written by the last-closes query: each acquirer with its closes.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OpusAcquirerCloses {

	@XmlElement(name="Acquirer")
	private List<Acquirer> acquirers=new ArrayList<Acquirer>();

	public void cloneCloses(Acquirer[] source)
	{
		for (Acquirer acquirer:source)
			acquirers.add(acquirer);
	}
}
