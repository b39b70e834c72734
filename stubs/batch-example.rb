# Example script of the batch command (stubs.batch.BatchRunnerExample): prints the job's "site" item and
# the core database's URL, and returns its exit code.
puts "site: #{site}"
puts "database: #{serverUrl}"
3
