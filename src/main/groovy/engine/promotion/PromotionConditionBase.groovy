/*
 * Holds one configured promotion condition and applies it to a ticket. updateTicket skips the
 * condition when its type, subtype or application form differs from the promotion's. Otherwise it
 * runs the header closure and, if that passes, the item closure, then copies back only the ticket
 * sections named in setTypes. excludeAllItems marks a collection of items as not discountable.
 */
package engine.promotion

import catalog.Item
import catalog.Ticket

import groovy.util.logging.Log

import helpers.classHelpers.StringHelper

import java.util.logging.Level

/**
 * clase base de configuracion de cada condicion
 *
 */
@Log
class PromotionConditionBase{
	String nro
	String name
	String code 				= null
	String className
	/**
	 * updateTicket calls the header closure with the ticket and treats its result as true or
	 * false; the item closure must return a Ticket, or null, whose sections are copied back.
	 */
	Closure<Boolean> assertConditionHeader
	Closure<Boolean> assertConditionTicket
	Closure<Ticket>  assertConditionItem
	Integer order
	/**
	 * Names the sections (item, customer, coupon, event, payment, loyaltycard, benefit) copied
	 * from the item closure's result into the ticket; an empty list copies nothing.
	 */
	List<String> setTypes 		= []
	
	//types of promotion to apply
	String promotionType
	String promotionSubType
	String promotionApplicationForm
	
	/**
	 * metodo que evalua las condiciones padre para poder aplicar la promocion
	 */
	public Ticket updateTicket( Ticket ticket, PromotionBase promotion){
		String evaluateData = null
		if (log.isLoggable(Level.FINE)) {
			evaluateData =" Condition Base with nro: " + nro + " (name: " + name + ") and ticket: " + ticket.keyTicket

			log.fine("--> evaluating" + evaluateData)
		}

		/*** TYPE + SUBTYPE + APPLICATIONFORM****/
		if (!StringHelper.isEmpty(promotionType) || !StringHelper.isEmpty(promotionSubType) || !StringHelper.isEmpty(promotionApplicationForm)){
			boolean applyToMe= true
			if ( !StringHelper.isEmpty(promotionType) &&  promotionType != promotion.promotionType){
				applyToMe = false
			} else if (!StringHelper.isEmpty(promotionSubType) &&  promotionSubType !=promotion.promotionSubType){
				applyToMe = false
			}else if (!StringHelper.isEmpty(promotionApplicationForm) && promotionApplicationForm != promotion.promotionApplicationForm){
				applyToMe = false
			}
			
			//NO corresponde a este conditionbase
			if (!applyToMe) {
				if (log.isLoggable( Level.FINE )) log.fine("--> conditionbase do not match type+subtype+applicationForm")
				return ticket
			}
		}


		//UPDATE TICKET BY HEADER CONDITIONS
		if(!assertConditionHeader( ticket )){
			if (log.isLoggable(Level.INFO )) {
				log.info("ticket's header NOT Apply, exclude all items ( item.discountable =false)")
				log.info("<-- evaluated" + evaluateData )
			}

			// A failed header replaces the item map with an empty one, so the returned ticket
			// carries no items.
			ticket.items = [:]
			return ticket
		}else{
			if (log.isLoggable( Level.FINE )) log.fine("ticket's header Apply")


			//UPDATE TICKET BY ITEM CONDITIONS
			Ticket evalTicket = assertConditionItem( ticket )
			if(!evalTicket){
				// A null result becomes a fresh Ticket, so every section listed in setTypes is
				// overwritten with that Ticket's defaults.
				evalTicket = new Ticket()
			}

			//copia en el ticket los tipos indicados en setTypes desde el resultado de la condicion
			if(setTypes.contains("item")){
				ticket.items 		= evalTicket.items
			}

			if(setTypes.contains("customer")){
				ticket.customers 		= evalTicket.customers
			}

			if(setTypes.contains("coupon")){
				ticket.coupons 		= evalTicket.coupons
			}

			if(setTypes.contains("event")){
				ticket.events 		= evalTicket.events
			}

			if(setTypes.contains("payment")){
				ticket.payments 	= evalTicket.payments
			}

			if(setTypes.contains("loyaltycard")){
				ticket.loyaltycards 	= evalTicket.loyaltycards
			}
			
			/*** BENEFIT ****/
			if(setTypes.contains("benefit")){
				ticket.benefits 	= evalTicket.benefits
			}
				
			if (log.isLoggable( Level.FINE )){
				log.fine("<-- evaluated" + evaluateData)
			}
			return ticket
		}
	}

	void excludeAllItems( Collection<Item> items ) {
		for (Item item in  items){
			// Stored as the string "false", not as a Boolean.
			item.discountable = Boolean.FALSE.toString()
		}
	}



}
