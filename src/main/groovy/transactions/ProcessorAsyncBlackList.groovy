/*
 * Asks the console for the customer's usage of each limit, keeps it on the ticket's limit
 * balances and puts the benefits whose limit is used up on the customer's black list.
 */
package transactions

import cache.CacheDataManager

import catalog.Ticket

import engine.benefit.LimitStatus
import engine.operation.ConsoleInteraction

import groovy.json.JsonBuilder

import java.util.concurrent.ConcurrentHashMap

class ProcessorAsyncBlackList implements ConsoleInteraction, Runnable {
    Ticket ticket
    boolean onlyCustomer = false

    void run() {
        String customer = ticket.customers.values().find()?.id
        String reply = sendMessageToConsole(new JsonBuilder([customer: customer, onlyCustomer: onlyCustomer]).toString(), 'limits', ticket)
        Set<String> used = ConcurrentHashMap.newKeySet()
        new XmlSlurper().parseText(reply).limits.limit.each { limit ->
            String benefit = limit.@benefit.text()
            LimitStatus status = new LimitStatus(limitType: limit.@type.text(), currentValue: limit.@current.toDouble(), maxValue: limit.@max.toDouble())
            ticket.limitBalances.computeIfAbsent(benefit) { [] as Set } << status
            if (status.currentValue >= status.maxValue) used << benefit
        }
        CacheDataManager.blackList[customer] = used
    }
}
