/*
 * Talks to the console at the URL from the settings, or keeps an offline ticket's transaction in
 * the offline folder until it can be sent.
 */
package engine.operation

import cache.Configuration

import catalog.Ticket

import groovy.json.JsonBuilder

import transactions.model.Transaction

trait ConsoleInteraction {

    /**
     * Posts the JSON message to the console's path for its type and answers the console's reply.
     * @throws IOException when the console refuses the message
     */
    String sendMessageToConsole(String json, String type, Ticket ticket) {
        HttpURLConnection connection = (HttpURLConnection) new URL("${Configuration.consoleUrl}/${type}").openConnection()
        connection.requestMethod = 'POST'
        connection.doOutput = true
        connection.setRequestProperty('Content-Type', 'application/json')
        connection.outputStream.withWriter('UTF-8') { it << json }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("console ${type} for ${ticket?.keyTicket}: ${connection.errorStream?.getText('UTF-8')}")
        }
        return connection.inputStream.getText('UTF-8')
    }

    String saveOfflineTransaction(Transaction transaction, JsonBuilder builder, String type, Ticket ticket) {
        File folder = new File(Configuration.offlineFolder)
        folder.mkdirs()
        new File(folder, "${type}_${transaction.id}.json").setText(builder.toString(), 'UTF-8')
        return "<response><ack>0</ack><transaction>${transaction.id}</transaction></response>"
    }
}
