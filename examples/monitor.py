# Monitors a function and two attributes against a named clock, then reads them before and after a change.
import zepy
from zephyr.plugin.core.api import Zephyr

class Learner:
    def __init__(self):
        self.error = 0.5
    def steps(self):
        return 3

def reward():
    return 1

learner = Learner()
clock = zepy.clock("train")
zepy.monfunc(clock, reward)
zepy.monfunc(clock, lambda: 2, "twice")
zepy.monattr(clock, learner, "error")
zepy.monattr(clock, learner, "steps", "done")
zepy.advertise(clock, learner)

def show():
    for entry in Zephyr.getSynchronizedMonitor(clock).read().entrySet():
        print entry.getKey(), entry.getValue()
print "clock", clock.name()
show()
print "advertised", len(Zephyr.advertised(clock)), Zephyr.advertised(clock)[0] is learner
learner.error = 0.25
show()
