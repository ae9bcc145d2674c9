package opus.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.QueryCloseTransaction;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.QueryTransaction;

/**
 * Root of the XML file written by the transaction query and the close query: the items in the
 * order they were added.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OpusQueryTransactions {

	@XmlElements({
		@XmlElement(name="QueryTransaction", type=QueryTransaction.class),
		@XmlElement(name="QueryCloseTransaction", type=QueryCloseTransaction.class)})
	private List<Object> transactions=new ArrayList<Object>();

	public void addTransaction(QueryTransaction transaction)
	{
		transactions.add(transaction);
	}

	public void addTransaction(QueryCloseTransaction transaction)
	{
		transactions.add(transaction);
	}
}
