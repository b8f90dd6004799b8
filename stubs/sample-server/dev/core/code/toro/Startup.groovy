package toro

class Startup {
}
