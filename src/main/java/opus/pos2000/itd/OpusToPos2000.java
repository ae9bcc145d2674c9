/*
 * Command-line bridge that turns one '@'-delimited argument line into a SOAP call on a POS
 * interface web service and prints the outcome to standard output. main builds an instance from an
 * ip:port and picks an operation by a numeric type. That operation fills the shared instance
 * fields from the line (loadValues for most operations, loadValues2 for processQuery and
 * processQueryLastNClose), copies them into a generated request object and calls the stub. Payment
 * operations return the response code and transaction id joined with '@', which main prints after
 * "OK:"; the three listing queries marshal results with JAXB and write indented XML to the file
 * named in the line. Each operation called from main appends its raw input, fields and response to
 * a per-terminal daily log; on any exception it writes a stack trace to a per-terminal error log
 * and rethrows, so main prints "ER:".
 */
package opus.pos2000.itd;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import opus.domain.OpusAcquirerCloses;
import opus.domain.OpusQueryTransactions;
import opus.lang.tools.EnviromentTools;

import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.CancelPurchaseRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.ConfirmPurchaseRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.OfflinePurchaseRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.PurchaseQueryRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.PurchaseRefundRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.PurchaseRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.PurchaseVoidRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.QueryCloseRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.QueryLastNCloseRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.QueryRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSRequest.ReverseRequest;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.Acquirer;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.CancelPurchaseResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.ConfirmPurchaseResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.EchoResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.OfflinePurchaseResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.PurchaseQueryResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.PurchaseRefundResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.PurchaseResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.PurchaseVoidResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.QueryCloseResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.QueryCloseTransaction;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.QueryLastNCloseResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.QueryResponse;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.QueryTransaction;
import org.datacontract.schemas._2004._07.POSInterface_AppWCF_WSResponse.ReverseResponse;
import org.tempuri.BasicHttpBinding_IPOSInterfaceServiceStub;
import org.tempuri.POSInterfaceService;
import org.tempuri.POSInterfaceServiceLocator;
import org.w3c.dom.Document;

import utiles.StrUtils;

/**
 * One instance serves one command: the fields below are scratch state written by a load method and
 * read by the process method that follows. Optional fields are only assigned when present, so on a
 * reused instance a later line that omits them would keep the earlier line's values.
 */
public class OpusToPos2000 {

	private POSInterfaceServiceLocator locator;
	private POSInterfaceService posService;
	/**
	 * Every service call goes through this stub. The timeout set in the constructor applies to all
	 * operations except processQueryLastNClose, which raises it for its own call and leaves it
	 * raised on this instance.
	 */
	private BasicHttpBinding_IPOSInterfaceServiceStub stub;
	/**
	 * Template whose "itd:port" placeholder the constructor replaces with the address passed on
	 * the command line.
	 */
	private String wsurl="http://itd:port/ITDService";
     
	private String posId;
	private String branch;
	private String clientAppId;
	private String userId;
	/**
	 * Field 15 of a loadValues line; of the operations here, only the refund sends it, as the
	 * original transaction date.
	 */
	private String origTransactDateTime;
	private String transactDateTime;
	private String amount;
	/**
	 * Parsed with Integer.parseInt from field 6, so a non-numeric value there aborts every
	 * loadValues-based operation, even those that never send quotas.
	 */
	private int quotas;
	private String invoiceNumber;
	private String currency;
	private String ticketNumber;
	private String systemId;
	private int plan;
	private int taxRefound;
	/**
	 * Parsed with Long.parseLong from field 13 on every loadValues call, so even a purchase line
	 * must carry a numeric value in that position.
	 */
	private Long transactionId;
	private String authCode;
	private String lastDigits;
	private String fromDate;
	private String toDate;
	/**
	 * Output XML path: field 18 of a loadValues line, field 7 of a loadValues2 line.
	 */
	private String fileOut;
	/**
	 * Optional ninth field of a loadValues2 line; it stays 0 when the line has only eight fields.
	 */
	private int lastCloses;
	private String issuer;
	/**
	 * Day stamp used in log file names, so each terminal gets one transaction log and one error
	 * log per calendar day.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
	private String origInvoice;
	private String taxAmount;
	/**
	 * Optional field 23; Boolean.parseBoolean yields true only for "true" in any letter case, and
	 * the field stays false when the line is shorter.
	 */
	private boolean needToReadCard;
	
	/**
	 * Builds the stub for the given address; a malformed address makes new URL throw here, before
	 * any operation runs.
	 */
	public OpusToPos2000(String ipPort) throws Exception
	{
		wsurl=wsurl.replaceAll("itd:port", ipPort);
		locator= new POSInterfaceServiceLocator();
		// The locator returns the service interface; the cast to the concrete stub is needed to
		// reach setTimeout.
		stub=(BasicHttpBinding_IPOSInterfaceServiceStub) locator.getBasicHttpBinding_IPOSInterfaceService(new URL(wsurl));
		// Short default timeout for the payment operations; the listing query for the last N
		// closes raises it to 60000.
		stub.setTimeout(1000);
	}
	
	/**
	 * Expects args[0] as ip:port, args[1] as the operation number and args[2] as the '@'-delimited
	 * data line; further arguments are only passed to EnviromentTools.isDebug.
	 */
	public static void main(String[] args)
	{
		if (args.length>=3)
		{
			try
			{
				OpusToPos2000 otp=new OpusToPos2000(args[0]);  // ipPort
				// A non-numeric operation number throws NumberFormatException, which the catch
				// below reports as "ER:" plus the message.
				int type=Integer.parseInt(args[1]);  // TypeOperation
				// Stays empty for the listing queries (types 9 to 11), whose results go to a file,
				// so they print just "OK:".
				String idTransac="";
				switch(type)
				{
				case 1: //processFinancialPurchase
					idTransac= otp.processFinancialPurchase(args[2]); 
					break;
				case 2: //processOffLineFinancialPurchase 
					idTransac= otp.processOffLineFinancialPurchase(args[2]);
					break;
				case 3: //processFinancialVoidByTicket 
					idTransac= otp.processFinancialVoidByTicket(args[2]);
					break;
				case 4: //processFinancialPurchaseRefund 
					idTransac= otp.processFinancialPurchaseRefund(args[2]);
					break;
				case 5: //processConfirmFinancialPurchase 
					idTransac= otp.processConfirmFinancialPurchase(args[2]);
					break;
				case 6: //processFinancialReverse 
					idTransac= otp.processFinancialReverse(args[2]);
					break;
				case 7: //processFinancialPurchaseQuery 
					idTransac= otp.processFinancialPurchaseQuery(args[2]);
					break;
				case 8: //cancelFinancialPurchase 
					idTransac= otp.cancelFinancialPurchase(args[2]);
					break;
				case 9: //processCloseQuery 
					otp.processCloseQuery(args[2]);
					break;
				case 10: //processQuery 
					otp.processQuery(args[2]);
					break;
				case 11: //processQueryLastNClose
					otp.processQueryLastNClose(args[2]);
					break;
				}
				// The caller reads this line: for payment operations it is "OK:" followed by the
				// method's '@'-terminated result, e.g. "OK:00@12345@".
				System.out.println("OK:" + idTransac);
			} catch(Exception e)
			{
				// Only the message is printed; the full trace also goes to the error log through
				// saveException in the failing method.
				System.out.println("ER:" + e.getMessage());
				if (EnviromentTools.isDebug(args))
					e.printStackTrace();
			}
		}
		else
			System.out.println("ER:Parametros insuficientes.");
	}

	/**
	 * Parses the short layout used by processQuery and processQueryLastNClose: posId, systemId,
	 * fromDate, toDate, branch, clientAppId, userId, fileOut, then an optional count of closes.
	 * Fewer than eight fields throws ArrayIndexOutOfBoundsException.
	 */
	private void loadValues2(String line)
	{
		String jargs[]=line.split("@");
		posId=jargs[0];
		systemId=jargs[1];
		fromDate=jargs[2];
		toDate=jargs[3];
		branch=jargs[4];
		clientAppId=jargs[5];
		userId=jargs[6];
		fileOut=jargs[7];
		if (jargs.length>=9)
			lastCloses=Integer.parseInt(jargs[8]);
		
	}

	/**
	 * Parses the full layout: fields 0 to 19 are required by position and fields 20 to 23 (issuer,
	 * original invoice, taxable amount, card-read flag) are optional. Fields 6, 7, 9 and 13 must
	 * be numeric for every operation that uses this layout.
	 */
	private void loadValues(String line)
	{
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
		// String.split drops trailing empty strings, so a line whose last fields are empty yields
		// fewer elements; e.g. "a@b@@" splits into two, and a missing required position throws
		// ArrayIndexOutOfBoundsException.
		String jargs[]=line.split("@");
		posId=jargs[0];
		systemId=jargs[1];
		branch=jargs[2];
		clientAppId=jargs[3];
		userId=jargs[4];
		amount=jargs[5];
		quotas=Integer.parseInt(jargs[6]);
		plan=Integer.parseInt(jargs[7]);
		currency=jargs[8];
		taxRefound=Integer.parseInt(jargs[9]);
		invoiceNumber=jargs[10];
		authCode=jargs[11];
		lastDigits=jargs[12];
		transactionId=Long.parseLong(jargs[13]);
		ticketNumber=jargs[14];
		origTransactDateTime=jargs[15];
		fromDate=jargs[16];
		toDate=jargs[17];
		fileOut=jargs[18];
		transactDateTime=jargs[19];
		// Each optional field is read only when the array reaches its index; e.g. 21 elements set
		// issuer but leave origInvoice, taxAmount and needToReadCard at their previous values.
		if (jargs.length>20)
			issuer=jargs[20];
		if (jargs.length>21)
			origInvoice=jargs[21];
		if (jargs.length>22)
			taxAmount=jargs[22];
		if (jargs.length>23)
			needToReadCard = Boolean.parseBoolean(jargs[23]);
		
		
	}

	/**
	 * Calls the service's echo operation and returns its response code as text; no main case calls
	 * it.
	 */
	private String echoTest() throws RemoteException
	{
		EchoResponse res=stub.echoTest();
		return res.getResponseCode().toString();
	}

	/**
	 * Fetches close records for a terminal and writes them as XML to fileOut, returning "OK" once
	 * the file is closed; the return value is not printed by main.
	 */
	private String processQueryLastNClose(String line) throws Exception
	{
	try
	{	
		// Raised before anything else so the whole call, which may return many closes, gets 60
		// seconds instead of the constructor's default.
		this.stub.setTimeout(60000);
		loadValues2(line);
		logTransaction(posId, StrUtils.dupeString("=", 80));
		logTransaction(posId, "processQueryLastNClose: Crudo " + line);
		String logData="TerminalNum=" + posId + " SystemId=" + systemId + " LastNCloseReg=" + lastCloses + " FromDateyyyyMMddHHmmss="+ fromDate + " ToDateyyyyMMddHHmmss=" + toDate;
		logTransaction(posId, "processQueryLastNClose: " + logData);
		QueryLastNCloseRequest lastReq= new QueryLastNCloseRequest();
		lastReq.setFromDateyyyyMMddHHmmss(fromDate);
		lastReq.setToDateyyyyMMddHHmmss(toDate);
		lastReq.setSystemId(systemId);
		lastReq.setTerminalNum(posId);
		lastReq.setLastNCloseReg(lastCloses);
		QueryLastNCloseResponse lastResp=stub.processQueryLastNClose(lastReq);
		Acquirer acquirers[]=lastResp.getAcquirers();
		OpusAcquirerCloses closes=new OpusAcquirerCloses();
		// Hands the returned acquirers to OpusAcquirerCloses, the JAXB root marshalled below.
		closes.cloneCloses(acquirers);
		JAXBContext jc =JAXBContext.newInstance(OpusAcquirerCloses.class);
		Marshaller m=jc.createMarshaller();
		ByteArrayOutputStream bou=new ByteArrayOutputStream();
		// Marshalled to memory first so the XML can be reparsed into a DOM and reformatted before
		// it reaches the file.
		m.marshal(closes, bou);
		ByteArrayInputStream bin=new ByteArrayInputStream(bou.toByteArray());
		DocumentBuilder builder=null;
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into adjacent text nodes, so the serializer writes
        // plain escaped text.
        factory.setCoalescing(true);  
        builder = factory.newDocumentBuilder();
        Document doc=builder.parse(bin);
        // Output format: one-space indentation, lines wrapped at 1000 characters and "\n"
        // separators whatever the platform.
        OutputFormat of=new OutputFormat(doc);
        of.setLineWidth(1000);
        of.setIndent(1);
        of.setLineSeparator("\n");
        // FileWriter without an append flag replaces any existing file at fileOut.
        FileWriter fw=new FileWriter(fileOut);
        XMLSerializer xs=new XMLSerializer(fw, of);
        xs.serialize(doc);
        fw.close();
        return "OK";
	} 
    catch(Exception e)
	{
        // Logs the failure under the terminal id, which may be null if parsing failed before posId
        // was set, then rethrows so main reports "ER:".
        saveException(e, posId);
    	throw e;
	}
	}
	/**
	 * Sends a new card purchase; field 19 gives the transaction time and the optional issuer and
	 * card-read flag are included. Returns the response code and service transaction id joined
	 * with '@'.
	 */
	private String processFinancialPurchase(String line) throws RemoteException
	{
		try
		{	
		loadValues(line);
		logTransaction(posId, StrUtils.dupeString("=", 80));
		logTransaction(posId, "processFinancialPurchase: Crudo " + line);
		String dataLog="PosId=" + posId + " SystemId=" + systemId +" Branch=" + branch + " ClientAppId=" 
				+ clientAppId + "UserId=" + userId + " Amount=" + amount + " Quotas=" + quotas + " Plan=" + plan + " Currency=" + currency 
				+ "TaxRefund=" + taxRefound + " InvoiceNumber=" + invoiceNumber + " ";
		logTransaction(posId, "processFinancialPurchase: " + dataLog);
		PurchaseRequest request=new PurchaseRequest();
		request.setPosID(posId);
		request.setSystemId(systemId);
		request.setBranch(branch);
		request.setClientAppId(clientAppId);
		request.setUserId(userId);
		request.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
		request.setAmount(amount);
		request.setPlan(plan);
		request.setQuotas(quotas);
		request.setCurrency(currency);
		request.setTaxRefound(taxRefound);
		request.setInvoiceNumber(invoiceNumber);
		// issuer is null when the line has only 20 fields, and the request is built with that
		// null.
		request.setIssuer(issuer);
		request.setNeedToReadCard(needToReadCard);
		PurchaseResponse pres =this.stub.processFinancialPurchase(request);
		String respLog="ResponseCode=" + pres.getResponseCode() + " TransactionId=" + pres.getTransacctionId();
		logTransaction(posId, "Resp processFinancialPurchase: " + respLog);
  	    // Result is "code@id@" with a trailing separator; e.g. code 00 and id 12345 give
  	    // "00@12345@". A null transaction id makes longValue throw, which is logged and rethrown.
  	    return 	pres.getResponseCode() 
		+ "@" 	  + Long.toString(pres.getTransacctionId().longValue())  + "@" ;
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	// Rethrowing a caught Exception compiles under "throws RemoteException" because Java's
        	// precise rethrow knows the try body can raise no other checked exception.
        	throw e;
		}
	}
	
	
	/**
	 * Records a purchase already authorised elsewhere: it sends the authorisation code (field 11)
	 * and card last digits (field 12) instead of asking the service to authorise, and returns
	 * "code@id@" like the online purchase.
	 */
	private String processOffLineFinancialPurchase(String line) throws RemoteException
	{
		try
		{	
		loadValues(line);
		logTransaction(posId, StrUtils.dupeString("=", 80));
		logTransaction(posId, "processOffLineFinancialPurchase: Crudo " +line );
		logTransaction(posId, StrUtils.dupeString("=", 80));
		String logData="PosId="+posId + " SystemId=" + systemId + " Branch=" + branch + " ClientAppId=" + clientAppId 
		+ " UserId=" + userId + " TransactionDateTimeyyyyMMddHHmmssSSS=" + transactDateTime + " Amount=" + amount 
		+ " Quotas=" + quotas +" Plan=" + plan + " Currency=" + currency + " AuthorizationCode=" + authCode
		+ " LastNCardDigits=" + lastDigits;
		logTransaction(posId , "processOffLineFinancialPurchase: "  + logData);
		OfflinePurchaseRequest offReq=new OfflinePurchaseRequest();
		offReq.setAmount(amount);
		offReq.setAutorizationCode(authCode);
		offReq.setBranch(branch);
		offReq.setClientAppId(clientAppId);
		offReq.setCurrency(currency);
		offReq.setInvoiceNumber(invoiceNumber);
		offReq.setLastNCardDigits(lastDigits);
		offReq.setPlan(plan);
		offReq.setPosID(posId);
		offReq.setQuotas(quotas);
		offReq.setSystemId(systemId);
		offReq.setTaxRefound(taxRefound);
		offReq.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
		offReq.setUserId(userId);
		OfflinePurchaseResponse ofRes=this.stub.processOfflineFinancialPurchase(offReq);
		logTransaction(posId, "Resp processFinancialPurchase: ResponseCode=" +ofRes.getResponseCode() + " TransactionId=" + Long.toString(ofRes.getTransacctionId().longValue()));
	    return ofRes.getResponseCode() 
							+ "@" + Long.toString(ofRes.getTransacctionId().longValue())  + "@";
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	throw e;
		}
	}

	/**
	 * Voids a purchase identified by ticket number (field 14) and returns "code@id@".
	 */
	private String processFinancialVoidByTicket(String line) throws RemoteException
	{
		try
		{	
		loadValues(line);
		logTransaction(posId, StrUtils.dupeString("=", 80));
		logTransaction(posId, "processFinancialVoidByTicket: Crudo "+ line);
		String logData="PosId=" + posId + " SystemId=" + systemId + " Branch=" + branch + " ClientAppId=" + clientAppId 
		+ " UserId=" + userId + " TransactionDateTimeyyyyMMddHHmmssSSS=" + transactDateTime + " TicketNumber=" + ticketNumber;
		logTransaction(posId , "processFinancialVoidByTicket: " + logData );
		PurchaseVoidRequest vrequest=new PurchaseVoidRequest();
		vrequest.setBranch(branch);
		vrequest.setClientAppId(clientAppId);
		vrequest.setPosID(posId);
		vrequest.setTicketNumber(invoiceNumber);
		vrequest.setSystemId(systemId);
		vrequest.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
		vrequest.setUserId(userId);
		vrequest.setTicketNumber(ticketNumber);
		PurchaseVoidResponse vres=this.stub.processFinancialPurchaseVoidByTicket(vrequest);
		logTransaction(posId, "Resp processFinancialVoidByTicket: ResponseCode=" + vres.getResponseCode() + " TransactionId=" + Long.toString(vres.getTransacctionId().longValue()));
	    return vres.getResponseCode() 
							    + "@" + Long.toString(vres.getTransacctionId().longValue())  + "@" ;
										
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	throw e;
		}
	}
	
	
	/**
	 * Refunds a previous purchase, identified by ticket number and original date (fields 14 and
	 * 15), and returns "code@id@".
	 */
	private String processFinancialPurchaseRefund(String line) throws RemoteException
	{
		try
		{	
		loadValues(line);
		logTransaction(posId , StrUtils.dupeString("=", 80));
		logTransaction(posId , "processFinancialPurchaseRefund: Crudo " + line);
		String logData="PosId=" +posId + " SystemId=" + systemId + " Branch=" + branch + " ClientAppId=" + clientAppId 
		+ " UserId=" + userId + " TransactionDateTimeyyyyMMddHHmmssSSS=" + transactDateTime + " TicketNumber=" + ticketNumber 
		+ " OriginalTransactionDateyyMMdd=" + origTransactDateTime + " Amount=" + amount + " Currency=" + currency + " Quotas="
		+ quotas + " Plan=" + plan + " TaxableAmount=" + taxAmount + " TaxRefund=" + taxRefound + " InvoiceAmount="; 
		logTransaction(posId , "processFinancialPurchaseRefund: " + logData);
		PurchaseRefundRequest refRequest=new PurchaseRefundRequest();
		refRequest.setPosID(posId);
		refRequest.setSystemId(systemId);
		refRequest.setBranch(branch);
		refRequest.setClientAppId(clientAppId);
		refRequest.setUserId(userId);
		refRequest.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
		refRequest.setTicketNumber(ticketNumber);
		refRequest.setOriginalTransactionDateyyMMdd(origTransactDateTime);
		refRequest.setAmount(amount);
		refRequest.setCurrency(currency);
		refRequest.setQuotas(quotas);
		refRequest.setPlan(plan);
		refRequest.setTaxRefund(taxRefound);
		// The invoice sent is the optional field 21, not field 10, so it is null when the line is
		// shorter than 22 fields.
		refRequest.setInvoiceNumber(origInvoice);
		PurchaseRefundResponse rres=this.stub.processFinancialPurchaseRefund(refRequest);
		logTransaction(posId, "Resp processFinancialPurchaseRefund: ResponseCode=" + rres.getResponseCode() + " TransactionId=" + Long.toString(rres.getTransacctionId().longValue()));
	    return rres.getResponseCode() 
							+ "@" + Long.toString(rres.getTransacctionId().longValue())  + "@";
										
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	throw e;
		}
	}

	/**
	 * Looks up one transaction by id (field 13) and returns the service's details as 29 values
	 * joined by '@' with a trailing separator.
	 */
	private String processFinancialPurchaseQuery(String line) throws Exception
	{
		try
		{	
		loadValues(line);
		logTransaction(posId , "processFinancialPurchaseQuery: Crudo " + line);
	    String dataLog="PosId=" + posId + " SystemId=" + systemId + " Branch=" + branch + " ClientAppId=" + clientAppId + " UserId=" + userId + " TransactionDateTime=" + transactDateTime + " TransactionId="+ transactionId;
		logTransaction(posId , "processFinancialPurchaseQuery: " + dataLog);
		PurchaseQueryRequest qrequest=new PurchaseQueryRequest();
		qrequest.setBranch(branch);
		qrequest.setClientAppId(clientAppId);
		qrequest.setPosID(posId);
		qrequest.setSystemId(systemId);
		qrequest.setTransacctionId(transactionId);
		qrequest.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
		qrequest.setUserId(userId);
		PurchaseQueryResponse query=this.stub.processFinancialPurchaseQuery(qrequest);
		// Card number, expiration date and cardholder name are masked in this log line only; the
		// returned string below carries them as the service returned them.
		String reslog="ResponseCode=" + query.getResponseCode() +" RemainingExpirationTime=" + query.getRemainingExpirationTime()+ " TransactionType="+ query.getTransaccionType()+ " Merchant=" + query.getMerchant()+
			" Currency=" + query.getCurrency() + " TotalAmount=" + query.getTotalAmount() + " TipAmount=" + query.getTipAmount() + " TaxAmount=" + query.getTaxAmount() + " MonthsDeferred=" + query.getMonthsDeferred() + 
			" Quota=" + query.getQuota() + " Plan=" + query.getPlan() + " CI=" + query.getCi() + " InvoiceNumber=" + query.getInvoiceNumber() + " TaxRefund=" + query.getTaxRefund() + " Ticket=" + query.getTicket() + 
			" Batch=" + query.getBatch() + " AditionalData=" +query.getAditionalData() + " AuthorizationCode=" + query.getAuthorizationCode() + " PosResponseCode=" + query.getPosResponseCode() + " AcquirerId=" + query.getAcquirerId() + 
			" Issuer=" + query.getIssuer() + " CardNumber=" + maskValue(query.getCardNumber(), 4) + " ExpirationDate=" + maskValue(query.getExpirationDate(), 0) + " InputMode=" + query.getInputMode() + " Transactiondate=" + query.getTransactionDate() +
			" TransactionHour=" + query.getTransactionHour() + " OriginalTicket=" +  query.getOriginalTicket() + " CardAccountType=" + query.getCardAccountType() + " CardOwnerName=" + maskValue(query.getCardOwnerName(), 0);
		logTransaction(posId , "Respuesta processFinancialPurchaseQuery: " + reslog);
	    // The caller splits this by position, so the order must match what it expects; any null
	    // getter is written as the text "null" rather than an empty field.
	    return query.getResponseCode() 
									    + "@" + query.getRemainingExpirationTime()
										+ "@" + query.getTransaccionType()  
										+ "@" + query.getMerchant()
										+ "@" + query.getCurrency() 
										+ "@" + query.getTotalAmount()
										+ "@" + query.getTipAmount()
										+ "@" + query.getTaxAmount()
										+ "@" + query.getMonthsDeferred()
										+ "@" + query.getQuota()
										+ "@" + query.getPlan()
										+ "@" + query.getCi()
										+ "@" + query.getInvoiceNumber() 
										+ "@" + query.getTaxRefund() 
								  		+ "@" + query.getTicket()
								  		+ "@" + query.getBatch() 
								  		+ "@" + query.getAditionalData()   
								  		+ "@" + query.getAuthorizationCode()  
								  		+ "@" + query.getPosResponseCode() 
								  		+ "@" + query.getAcquirerId() 
								  		+ "@" + query.getIssuer() 
								  		+ "@" + query.getCardNumber() 
								  		+ "@" + query.getExpirationDate() 
								  		+ "@" + query.getInputMode() 
								  		+ "@" + query.getTransactionDate() 
								  		+ "@" + query.getTransactionHour() 
								  		+ "@" + query.getOriginalTicket() 
								  		+ "@" + query.getCardAccountType() 
								  		+ "@" + query.getCardOwnerName() + "@" ; 
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	throw e;
		}
	}
	
	/**
	 * Cancels the transaction given by id (field 13) and returns only the response code followed
	 * by '@'.
	 */
	private String cancelFinancialPurchase(String line) throws Exception
	{
		try
		{	
		loadValues(line);
		logTransaction(posId , StrUtils.dupeString("=", 80));
		logTransaction(posId , "cancelFinancialPurchase: Crudo " + line);
		String logData="PosId=" + posId + " SystemId=" + systemId + " Branch=" + branch + " ClientAppId=" + clientAppId 
		+ " UserId=" + userId + " TransactionDateTimeyyyyMMddHHmmssSSS=" + transactDateTime + " TransactionId=" + transactionId; 
		logTransaction(posId , "cancelFinancialPurchase: " + logData);
		CancelPurchaseRequest crequest=new CancelPurchaseRequest();
		crequest.setBranch(branch);
		crequest.setClientAppId(clientAppId);
		crequest.setPosID(posId);
		crequest.setSystemId(systemId);
		crequest.setTransacctionId(transactionId);
		crequest.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
		crequest.setUserId(userId);
		CancelPurchaseResponse cresp=this.stub.cancelFinancialPurchase(crequest);
		logTransaction(posId ,"Resp cancelFinancialPurchase: ResponseCode=" + Integer.toString(cresp.getResponseCode().intValue()));
	    // intValue throws if the response code is null; the exception is then logged and rethrown
	    // like any other failure.
	    return Integer.toString(cresp.getResponseCode().intValue()) + "@" ;
		
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	throw e;
		}
	}

	/**
	 * Confirms a pending purchase by transaction id, resending amount, quotas, plan, currency and
	 * invoice, and returns only "code@".
	 */
	private String processConfirmFinancialPurchase(String line) throws Exception 
	{
		try
		{	
		loadValues(line);
		logTransaction(posId , StrUtils.dupeString("=", 80));
		logTransaction(posId , "processConfirmFinancialPurchase: Crudo " + line);
		
		String logData="PosId=" + posId + " SystemId=" + systemId + " Branch="+branch 
		+ " ClientAppId=" + clientAppId + " UserId=" + userId + " TransactionDateTimeyyyyMMddHHmmssSSS=" + transactDateTime 
		+ " TransactionId=" + transactionId + " Amount=" + amount + " Quotas=" +quotas
		+ " Plan="+ plan + " Currency=" + currency + " TaxRefund=" + taxRefound + " TaxableAmount=" + taxAmount;
		logTransaction(posId , "processConfirmFinancialPurchase: " + logData);
		ConfirmPurchaseRequest cpRequest=new ConfirmPurchaseRequest();
		cpRequest.setAmount(amount);
	    cpRequest.setBranch(branch);
	    cpRequest.setClientAppId(clientAppId);
	    cpRequest.setCurrency(currency);
	    cpRequest.setInvoiceNumber(invoiceNumber);
	    cpRequest.setMerchant(branch);
	    cpRequest.setPlan(plan);
	    cpRequest.setPosID(posId);
	    cpRequest.setQuotas(quotas);
	    cpRequest.setSystemId(systemId);
	    cpRequest.setTaxRefound(taxRefound);
	    cpRequest.setTransacctionId(transactionId);
	    cpRequest.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
	    cpRequest.setUserId(userId);
	    ConfirmPurchaseResponse cpResponse=stub.processConfirmFinancialPurchase(cpRequest);
	   	logTransaction(posId , "Resp processConfirmFinancialPurchase: ResponseCode=" + Integer.toString(cpResponse.getResponseCode().intValue()));
   	
	    return Integer.toString(cpResponse.getResponseCode().intValue()) + "@" ;
		
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	throw e;
		}
		
	}


	/**
	 * Reverses the transaction given by id (field 13) and returns only "code@".
	 */
	private String processFinancialReverse(String line) throws Exception
	{
		try
		{	
		loadValues(line);
		logTransaction(posId , StrUtils.dupeString("=", 80));
		logTransaction(posId , "processFinancialReverse: Crudo " + line);
		String logData="PosId=" + posId + " SystemId="+ systemId +" Branch=" + branch + " ClientAppId=" + clientAppId 
		+" UserId=" + userId +" TransactionDateTimeyyyyMMddHHmmssSSS=" + transactDateTime + " TransactionId=" + transactionId;
		logTransaction(posId , "processFinancialReverse: " + logData);
		ReverseRequest rRequest=new ReverseRequest();
		rRequest.setBranch(branch);
		rRequest.setClientAppId(clientAppId);
		rRequest.setPosID(posId);
		rRequest.setSystemId(systemId);
		rRequest.setTransacctionId(transactionId);
		rRequest.setTransactionDateTimeyyyyMMddHHmmssSSS(transactDateTime);
		rRequest.setUserId(userId);
		ReverseResponse revResponse=stub.processFinancialReverse(rRequest);
		logTransaction(posId , "Resp processFinancialReverse: ResponseCode=" + Integer.toString(revResponse.getResponseCode().intValue()));
	    return Integer.toString(revResponse.getResponseCode().intValue()) + "@";
		
		} 
        catch(Exception e)
		{
            saveException(e, posId);
        	throw e;
		}
		
	}
	
	/**
	 * Lists transactions for a date range using the loadValues2 layout and writes them as XML to
	 * fileOut; nothing is returned, so main prints just "OK:".
	 */
	private void processQuery(String line) throws Exception
	{	
		
	try
	{	
		
		loadValues2(line);
		logTransaction(posId ,  StrUtils.dupeString("=", 80));
		logTransaction(posId , "ProcessQuery: Crudo " + line);
		String logData="SystemId=" + systemId + " FromDateyyyyMMddHHmmss=" + fromDate 
		+ " ToDateyyyyMMddHHmmss=" + toDate;
		logTransaction(posId , "ProcessQuery: " + logData);
		QueryRequest qRequest=new QueryRequest();
		qRequest.setSystemId(systemId);
		qRequest.setFromDateyyyyMMddHHmmss(fromDate);
		qRequest.setToDateyyyyMMddHHmmss(toDate);
		qRequest.setPosID(posId);
		qRequest.setBranch(branch);
		qRequest.setClientAppId(clientAppId);
		qRequest.setUserId(userId);
		QueryResponse qReponse=this.stub.processQuery(qRequest);
		OpusQueryTransactions trans=new OpusQueryTransactions();
		// A null transactions array makes this loop throw NullPointerException, which is logged
		// and rethrown; an empty array writes an XML document with no transactions.
		for (QueryTransaction qt:qReponse.getTransactions())
		{
			trans.addTransaction(qt);
		}
		// Same memory-to-DOM-to-file round trip as processQueryLastNClose: coalesced parse,
		// one-space indent, 1000-character lines, "\n" separators, and fileOut overwritten.
		JAXBContext jc =JAXBContext.newInstance(OpusQueryTransactions.class);
		Marshaller m=jc.createMarshaller();
		ByteArrayOutputStream bou=new ByteArrayOutputStream();
		m.marshal(trans, bou);
		ByteArrayInputStream bin=new ByteArrayInputStream(bou.toByteArray());
		DocumentBuilder builder=null;
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        factory.setCoalescing(true);  
        builder = factory.newDocumentBuilder();
        Document doc=builder.parse(bin);
        OutputFormat of=new OutputFormat(doc);
        of.setLineWidth(1000);
        of.setIndent(1);
        of.setLineSeparator("\n");
        FileWriter fw=new FileWriter(fileOut);
        XMLSerializer xs=new XMLSerializer(fw, of);
        xs.serialize(doc);
        fw.close();
	}
	catch (Exception e)
	{
        saveException(e, posId);
        throw e;
	}
	
	} 
	
	/**
	 * Lists close transactions for a date range and writes them as XML like processQuery.
	 */
	private void processCloseQuery(String line) throws Exception
	{
	try
	{	
		// Uses the full layout, so the line must have the 20 required fields, with fromDate,
		// toDate and fileOut at positions 16, 17 and 18 rather than the loadValues2 positions.
		loadValues(line);
		logTransaction(posId , StrUtils.dupeString("=", 80));
		logTransaction(posId , "processCloseQuery: Crudo " );
		logTransaction(posId , StrUtils.dupeString("=", 80));
		String logData="PosId=" +posId + " SystemId=" + systemId + " Branch=" + branch + " ClientAppId=" + clientAppId
		+" UserId=" + userId + " FromDateyyyyMMddHHmmss="+ fromDate + " ToDateyyyyMMddHHmmss=" + toDate;
		logTransaction(posId , "processCloseQuery: "  + logData );
		QueryCloseRequest queryCloseRequest=new QueryCloseRequest();
		queryCloseRequest.setBranch(branch);
		queryCloseRequest.setClientAppId(clientAppId);
		queryCloseRequest.setFromDateyyyyMMddHHmmss(fromDate);
		queryCloseRequest.setPosID(posId);
		queryCloseRequest.setSystemId(systemId);
		queryCloseRequest.setToDateyyyyMMddHHmmss(toDate);
		queryCloseRequest.setUserId(userId);
		QueryCloseResponse queryCloseResponse=this.stub.processCloseQuery(queryCloseRequest);
		OpusQueryTransactions trans=new OpusQueryTransactions();
		// Close records are added to the same OpusQueryTransactions root as processQuery, through
		// its addTransaction overload for close records.
		for (QueryCloseTransaction qt:queryCloseResponse.getTransactions())
		{
			trans.addTransaction(qt);
		}
		JAXBContext jc =JAXBContext.newInstance(OpusQueryTransactions.class);
		Marshaller m=jc.createMarshaller();
		ByteArrayOutputStream bou=new ByteArrayOutputStream();
		m.marshal(trans, bou);
		ByteArrayInputStream bin=new ByteArrayInputStream(bou.toByteArray());
		DocumentBuilder builder=null;
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		factory.setCoalescing(true);
		builder = factory.newDocumentBuilder();
		Document doc=builder.parse(bin);
		OutputFormat of=new OutputFormat(doc);
	    of.setLineWidth(1000);
	    of.setIndent(1);
	    of.setLineSeparator("\n");
	    FileWriter fw=new FileWriter(fileOut);
	    XMLSerializer xs=new XMLSerializer(fw, of);
	    xs.serialize(doc);
	 	fw.close();
	}
	catch(Exception e)
	{
        saveException(e, posId);
    	throw e;
	}
	} 

	
	
  //***********************************CONTROL ERROR
   
   private void logTransaction(String npos, String line)
   {
	   try {
	   // Opens in append mode on every call, so lines from one run stay in order and a new file
	   // starts each day per terminal. IOException is swallowed so a logging failure never aborts
	   // a payment operation.
	   FileWriter fw = new FileWriter("/home/opus/unit0/logtrans" + npos + "_" + sdf.format(new Date())+ ".log", true); 
	   fw.write(line + "\n");
	   fw.flush();
	   fw.close();
	   }
	   catch(IOException e){}
   }
  
   /**
    * Replaces all but the last "visible" characters with '*'; if the text is not longer than
    * "visible", everything is masked. Examples: "123456789" with 4 gives "*****6789", "123" with 4
    * gives "***", and any value with 0 is fully starred; null gives the text "null".
    */
   private String maskValue(Object value, int visible)
   {
	   if (value == null)
		   return "null";
	   String s = value.toString();
	   int keep = s.length() > visible ? visible : 0;
	   StringBuilder masked = new StringBuilder();
	   for (int i = 0; i < s.length() - keep; i++)
		   masked.append('*');
	   masked.append(s.substring(s.length() - keep));
	   return masked.toString();
   }

   /**
    * Builds the text written to the error log: the exception's toString followed by each stack
    * frame of this exception, each frame ending in "\n"; causes are not walked.
    */
   private String getStackTrace(Throwable exception)
   {
	   StringBuilder trace = new StringBuilder(exception.toString());
	   for (StackTraceElement e : exception.getStackTrace())
	   {
		   trace.append(e);
		   trace.append("\n");
	   }
	   return trace.toString();
   }
   /**
    * Appends a header with terminal and minute-resolution time, the trace and a separator line to
    * the terminal's daily error file. IOException is swallowed so logging never hides the original
    * exception, which the caller rethrows.
    */
   private void saveException(Exception e, String npos)
   {
	   try
	   {
		   SimpleDateFormat sdf4=new SimpleDateFormat("dd/MM/yyyy HH:mm"); 
		   // File name uses the field's yyyyMMdd format, while the header line inside uses the
		   // local dd/MM/yyyy HH:mm format.
		   FileWriter fw = new FileWriter("/home/opus/unit0/logError" + npos + "_" + sdf.format(new Date()) + ".log", true);
		   fw.write("Error en comuncionacion pos: " + npos + " " + sdf4.format(new Date()) +"\n");
		   fw.write(getStackTrace(e));
		   fw.write("-------------------------------------------------------------\n");
		   fw.flush();
		   fw.close();
	   }
	   catch (IOException e1)	 { }
   } 

}
