package fleet.api
