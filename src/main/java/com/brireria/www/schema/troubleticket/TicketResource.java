/*
 * JAX-WS interface of the TicketResource port. A proxy comes from
 * TicketResourceService.getTicketResourceSoap11. Each method maps one request element to one
 * response element. The names in @WebParam and @WebResult must equal the @XmlRootElement names of
 * the request and response classes, otherwise the bare binding cannot match the message parts.
 */
package com.brireria.www.schema.troubleticket;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The trouble-ticket system's web service (port type TicketResource): each operation takes its
 * request element and returns its response element (document/literal, bare). Every request but
 * login carries the session id login returned.
 */
@WebService(name = "TicketResource", targetNamespace = "http://www.brireria.com/schema/troubleticket")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface TicketResource {

	/**
	 * The only operation that needs no session id; call it first, since its response supplies the
	 * id every other request needs.
	 */
	@WebMethod
	@WebResult(name = "loginResponse")
	LoginResponse login(@WebParam(name = "loginRequest") LoginRequest request);

	/**
	 * Takes the new ticket's data together with the session id.
	 */
	@WebMethod
	@WebResult(name = "addTicketResponse")
	AddTicketResponse addTicket(@WebParam(name = "addTicketRequest") AddTicketRequest request);

	@WebMethod
	@WebResult(name = "getTicketResponse")
	GetTicketResponse getTicket(@WebParam(name = "getTicketRequest") GetTicketRequest request);

	@WebMethod
	@WebResult(name = "getAttachmentListResponse")
	GetAttachmentListResponse getAttachmentList(@WebParam(name = "getAttachmentListRequest") GetAttachmentListRequest request);

	@WebMethod
	@WebResult(name = "getAttachmentResponse")
	GetAttachmentResponse getAttachment(@WebParam(name = "getAttachmentRequest") GetAttachmentRequest request);

	/**
	 * Replies with bare status and resolution ids only; it returns no names.
	 */
	@WebMethod
	@WebResult(name = "getTicketStatusAndResolutionResponse")
	GetTicketStatusAndResolutionResponse getTicketStatusAndResolution(@WebParam(name = "getTicketStatusAndResolutionRequest") GetTicketStatusAndResolutionRequest request);

	/**
	 * The response element is empty, so success shows only as the call returning without a SOAP
	 * fault.
	 */
	@WebMethod
	@WebResult(name = "updateTicketStatusAndResolutionResponse")
	UpdateTicketStatusAndResolutionResponse updateTicketStatusAndResolution(@WebParam(name = "updateTicketStatusAndResolutionRequest") UpdateTicketStatusAndResolutionRequest request);

	@WebMethod
	@WebResult(name = "getCategoriesResponse")
	GetCategoriesResponse getCategories(@WebParam(name = "getCategoriesRequest") GetCategoriesRequest request);

	/**
	 * Returns the urgencies as a list of id and name pairs.
	 */
	@WebMethod
	@WebResult(name = "getUrgenciesResponse")
	GetUrgenciesResponse getUrgencies(@WebParam(name = "getUrgenciesRequest") GetUrgenciesRequest request);

	@WebMethod
	@WebResult(name = "getPrioritiesResponse")
	GetPrioritiesResponse getPriorities(@WebParam(name = "getPrioritiesRequest") GetPrioritiesRequest request);

	@WebMethod
	@WebResult(name = "getStatusesResponse")
	GetStatusesResponse getStatuses(@WebParam(name = "getStatusesRequest") GetStatusesRequest request);

	@WebMethod
	@WebResult(name = "getResolutionsResponse")
	GetResolutionsResponse getResolutions(@WebParam(name = "getResolutionsRequest") GetResolutionsRequest request);
}
