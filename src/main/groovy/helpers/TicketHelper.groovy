/*
 * Lookups over a ticket's items, and the merging of split items (sequence above GROUPSEQBASE)
 * back into the item they were split from.
 */
package helpers

import cache.CacheDataManager

import catalog.Customer
import catalog.Item
import catalog.Ticket

class TicketHelper {
    /**
     * An item whose sequence is above this value is a split item, which carries the sequence it
     * came from in seqOriginal. A sequence of exactly 1000 is not treated as split.
     */
    static final int GROUPSEQBASE = 1000

    static int getGROUPSEQBASE() {
        return GROUPSEQBASE
    }

    static Customer getCustomer(String keyTicket) {
        // Gives the first customer of the cached ticket. It gives null when the ticket is not
        // cached or has no customers.
        return CacheDataManager.tickets[keyTicket]?.customers?.values()?.find()
    }

    static Item getItem(Ticket ticket, Integer seq) {
        return ticket.items[seq]
    }

    static List<Item> getItemsWithSameCode(Ticket ticket, Integer seq) {
        String code = ticket.items[seq]?.code
        return ticket.items.values().findAll { it.code == code } as List
    }

    static List<Integer> getSeqFromItemsWithSameCode(Ticket ticket, Integer seq) {
        // Gives an empty list when the sequence is not on the ticket.
        return ticket.items[seq] ? getItemsWithSameCode(ticket, seq)*.sequence : []
    }

    static Map<Integer, Item> reGroupItems(Map<Integer, Item> items) {
        Map<Integer, Item> ret = [:]
        // Items are sorted by sequence, so an original sequence is kept before its splits. Each
        // later piece adds its qty, magnitude and xprice into the kept item, whose sequence is
        // rewritten to the original. For example, 1001 and 1002 (both seqOriginal 1, qty 1, xprice
        // 5) become item 1 with qty 2 and xprice 10. The input items are changed in place.
        items.values().sort { it.sequence }.each { Item item ->
            Integer seq = item.sequence > GROUPSEQBASE ? item.seqOriginal : item.sequence
            Item kept = ret[seq]
            if (kept) {
                kept.qty += item.qty
                kept.magnitude += item.magnitude
                kept.xprice += item.xprice
            } else {
                item.sequence = seq
                ret[seq] = item
            }
        }
        return ret
    }
}
